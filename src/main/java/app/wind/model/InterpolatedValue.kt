/*
 * Produces a value that keeps drifting between random targets around a base value, advanced on
 * each Timer tick. Each leg picks a target between baseValue minus lowerOffset and baseValue plus
 * upperOffset and moves toward it along the MotionCurve, notifying changeEvent on every tick.
 * Changing the base, the offsets or the frequency clears the leg, so the next tick starts a fresh
 * one from baseValue.
 */
package app.wind.model

import app.util.AdsState
import app.util.Clock
import report.ErrorReporter
import kotlin.math.abs
import kotlin.random.Random
import rs.core.event.EventDispatcher
import app.time.Timer

class InterpolatedValue() {
    private var value = 0f
    private var baseValue = 0f
    private var upperOffset = 0f
    private var lowerOffset = 0f
    var curve: MotionCurve = AcceleratedMotionCurve(1f, 5f)
    var changeEvent = EventDispatcher<Any?>()
    private var targetValue = 0f
    private var startValue = Float.NaN
    private var startTime = 0L
    private var frequency = 25f
    private var oscillating = false
    private var step = 0.05f
    private var paused = false
    private val timer: Timer = Timer((AdsState.timeScale * 40f).toLong())


    init {
        setOffsets(2f)
        timer.onTick.addListener(::interpolationTick)
    }

    private fun oscillate() {
        if (abs(value + step) > 10f) step = -step
        value += step
        notifyChanged()
    }

    private fun notifyChanged() {
        changeEvent.dispatch(null)
    }

    private fun getUpperBound(): Float {
        return baseValue + upperOffset
    }

    private fun getLowerBound(): Float {
        return baseValue - lowerOffset
    }


    private fun interpolationTick(timer: Timer) {
        if (oscillating) {
            oscillate()
            return
        }
        // NaN marks that no leg is running, so this tick only starts one from baseValue and sends
        // no notification.
        if (startValue.isNaN()) {
            startInterpolation(baseValue)
            return
        }
        // The offset comes from the seconds since the leg started and is flipped toward a lower
        // target; for example, curve(0, 4) after 0.5 s gives 0.5.
        val t = (Clock.now() - startTime) / 1000f
        var offset = curve.computeOffset(t)
        if (targetValue - startValue < 0) offset = -offset
        value = startValue + offset
        // Once the offset passes the target distance, the value snaps to the target, which starts
        // the next leg; going from 4 to 5.4 at acceleration 4 takes about 0.84 s.
        if (abs(offset) > abs(targetValue - startValue)) {
            value = targetValue
            notifyChanged()
            startInterpolation(value)
            return
        }
        notifyChanged()
    }

    private fun clearTarget() {
        startValue = Float.NaN
    }

    private fun setUpperOffset(value: Float) {
        if (upperOffset == value) return
        upperOffset = value
        clearTarget()
    }

    private fun setLowerOffset(value: Float) {
        if (lowerOffset == value) return
        lowerOffset = value
        clearTarget()
    }

    private fun startInterpolation(start: Float) {
        startValue = start
        startTime = Clock.now()
        targetValue = getLowerBound() + Random.nextFloat() * (getUpperBound() - getLowerBound())
    }

    private fun applyFrequency() {
        // The delay in ms is 1000 / frequency, scaled by AdsState.timeScale and floored at 0;
        // frequency 5 with timeScale 1 gives 200.
        val i = 0f.coerceAtLeast(1000 / frequency * AdsState.timeScale).toLong()
        timer.setDelay(i)
    }

    private fun applyPaused() {
        val paused = this.paused
        // Equality means the timer is in the wrong state; resuming also clears the leg so motion
        // restarts from baseValue.
        if (timer.isRunning() == paused) {
            if (paused) {
                timer.stop()
            } else {
                timer.start()
            }
            if (!paused) {
                clearTarget()
            }
        }
    }

    fun stopInterpolation() {
        // Unlike setPaused, this also detaches the tick handler, so any later ticks do nothing
        // here.
        timer.onTick.removeListener(::interpolationTick)
        timer.stop()
    }

    fun getValue(): Float {
        return value
    }

    fun setBaseValue(v: Float) {
        // NaN is reported and ignored and an equal value is a no-op; otherwise value jumps
        // straight to v without a change notification.
        if (v.isNaN()) {
            ErrorReporter.report(IllegalStateException("v is NaN"))
            return
        }
        if (baseValue == v) return
        this.baseValue = v
        value = v
        clearTarget()
    }

    fun setFrequency(value: Float) {
        if (frequency == value) return
        frequency = value
        applyFrequency()
        clearTarget()
    }

    fun setPaused(value: Boolean) {
        paused = value
        applyPaused()
    }

    fun setOffsets(value: Float) {
        if (upperOffset == value && lowerOffset == value) return
        setUpperOffset(value)
        setLowerOffset(value)
        clearTarget()
    }

    fun isPaused(): Boolean {
        return paused
    }

    abstract class MotionCurve(val initialSpeed: Float, val acceleration: Float) {
        abstract fun computeOffset(time: Float): Float
    }


    class AcceleratedMotionCurve(initialSpeed: Float, acceleration: Float) :
        MotionCurve(initialSpeed, acceleration) {
        override fun computeOffset(time: Float): Float {
            // Distance under constant acceleration: v0·t + a·t²/2.
            return initialSpeed * time + acceleration * time * time / 2
        }
    }
}

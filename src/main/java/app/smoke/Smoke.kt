/*
 * Drives a wind-sock movie clip from the wind speed. setWindSpeed rebuilds the InterpolatedValue's
 * base, offsets and curve, and every change that value reports goes through updateSock. updateSock
 * turns the value into a rotation and a frame rate, and keeps the SockRenderer paused whenever the
 * physics are paused. release undoes the constructor's listener and renderer.
 */
package app.smoke

import app.util.BuildConfig
import app.util.GuideGate
import app.wind.model.InterpolatedValue
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min
import rs.core.event.ChangeListener
import rs.core.severe
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.SockRenderer

class Smoke(container: DisplayObjectContainer, sockMc: MovieClip) {
    private val sockMc: MovieClip = sockMc

    private val motionListener = object : ChangeListener<Any?> {
        override fun onEvent(e: Any?) {
            updateSock()
        }
    }

    private val sockPhysics: InterpolatedValue = InterpolatedValue()

    private val sockRenderer: SockRenderer

    private var windSpeed = 0f

    init {
        sockPhysics.setFrequency(25f)
        sockPhysics.changeEvent.add(motionListener)
        // An existing child named sock_mc is replaced at the same index, so drawing order is kept.
        val existing = container.getChildByNameOrNull("sock_mc")
        if (existing != null) {
            val index = container.children.indexOf(existing)
            container.removeChild(existing)
            container.addChildAt(sockMc, index)
            sockMc.name = "sock_mc"
        }
        sockMc.getSizeMode()
        this.sockRenderer = SockRenderer(sockMc)
        sockRenderer.setLoop(true)
        sockRenderer.fps = (20f / BuildConfig.timeScale).toInt()
        configurePhysics()
        updateSock()
        updateVisibility()
    }

    private fun updateSock() {
        val advance = sockPhysics.getValue()
        // The angle grows with the square of the value, capped at 90 and given the value's sign.
        // Value 5 gives 42.5, so rotation is 47.5 degrees (about 0.83 rad), and -5 gives 132.5
        // degrees.
        var angle = min(90f, advance * advance * 1.7f)
        if (advance < 0) angle = -angle
        sockMc.rotation = ((90 - angle) * PI / 180).toFloat()
        val sockSpeed = GuideGate.map(abs(windSpeed), 2f, 12f, 0f, 100f).toInt()
        // A zero result keeps the previous frame rate.
        if (sockSpeed != 0) {
            sockRenderer.fps = (sockSpeed / BuildConfig.timeScale).toInt()
        }
        updateVisibility()
    }

    private fun configurePhysics() {
        val windAbs = abs(windSpeed)
        sockPhysics.setBaseValue(windSpeed)
        sockPhysics.setOffsets(windAbs / 5)
        // Wind 15 gives offsets of 3, an acceleration time of 2 and a curve of (0.5, 2).
        val accTime = abs((windAbs + 5) / 10)
        sockPhysics.curve = InterpolatedValue.AcceleratedMotionCurve((accTime / 4), accTime)
    }

    private fun updateVisibility() {
        val speedIsZero = sockPhysics.isPaused()
        sockRenderer.setPaused(speedIsZero)
    }

    fun release() {
        // The listener is removed first, so updateSock no longer reaches the renderer once it is
        // disposed.
        sockPhysics.changeEvent.remove(motionListener)
        sockPhysics.stopInterpolation()
        sockRenderer.dispose()
    }

    /**
     * Enables or disables smoke movement (when true, no movement).
     */
    fun setEnabled(v: Boolean) {
        sockPhysics.setPaused(v)
        updateVisibility()
    }

    /**
     * Sets the wind speed.
     */
    fun setWindSpeed(v: Float) {
        if (v.isNaN()) {
            // NaN is logged and ignored, keeping the previous speed.
            severe("Smoke.setWindSpeed(), windSpeed is Float.NaN")
            return
        }
        // An unchanged speed skips rebuilding the curve.
        if (windSpeed == v) return
        this.windSpeed = v
        configurePhysics()
        updateSock()
    }
}

/*
 * Swings an angle in degrees toward baseRotation like a damped spring and shows it as the view's
 * rotation in radians. Each tick of a 40 ms Timer, scaled by AdsState.timeScale, runs one Verlet
 * step clamped to ±maxAngle, fires changeEvent when the angle moves and rotates the view. The
 * timer runs only while the stick is active and after a setting change, and it stops itself once
 * motion settles; dispose detaches it.
 */
package app.physics

import app.time.Timer
import app.util.AdsState
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject

class VerticalStick(view: DisplayObject?) {
    var view: DisplayObject? = view
        set(value) {
            // Replacing the view applies the current angle to it at once instead of waiting for a
            // tick.
            field = value
            applyRotation()
        }

    val changeEvent = EventDispatcher<Any?>()

    var maxAngle = 90f

    private val timeStep = 0.04f

    private val ticker: Timer = Timer((max(0f, timeStep * 1000) * AdsState.timeScale).toLong())

    /**
     * Set by a change to stiffness, damping or baseRotation and cleared by stepPhysics once motion
     * settles; the ticker runs only while this and active are both true.
     */
    private var needsUpdate = false


    var stiffness = 1f
        set(value) {
            if (field == value) return
            field = value
            needsUpdate = true
            updateTicker()
        }
    var damping = 0.8f
        set(value) {
            field = value
            needsUpdate = true
            updateTicker()
        }

    private val tickListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            if (disposed) {
                severe("VerticalStick.tick(), the object is already disposed")
                return
            }
            stepPhysics()
            applyRotation()
        }
    }

    var label: String? = null

    @JvmName("assignLabel")
    fun setLabel(value: String?) {
        label = value
    }

    @JvmName("assignStiffness")
    fun setStiffness(value: Float) {
        stiffness = value
    }

    @JvmName("assignDamping")
    fun setDamping(value: Float) {
        damping = value
    }

    var isActive: Boolean
        get() = active
        @JvmName("assignActive") set(value) {
            active = value
        }
    private var rotation = 0f
    /**
     * Holds the previous step's rotation, not a speed; rotation minus this is the last step's
     * motion.
     */
    private var velocity = 0f
    var active: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            updateTicker()
        }

    private var disposed = false

    @JvmName("assignBaseRotation")
    fun setBaseRotation(value: Float) {
        baseRotation = value
    }

    var baseRotation = 0f
        set(value) {
            if (field == value) return
            field = value
            needsUpdate = true
            updateTicker()
        }

    init {
        ticker.onTick.add(tickListener)
        // needsUpdate is still false, so this does not start the ticker; the first change to a
        // setting does.
        active = true
    }

    private fun computeTargetRotation(): Float {
        return (baseRotation - rotation) * stiffness
    }

    fun setViewRotation(rotation: Float) {
        view?.apply { this.rotation = (rotation * PI / 180).toFloat() } ?: return
    }

    private fun setRotationValue(value: Float) {
        if (rotation == value) return
        rotation = value
        changeEvent.dispatch(null)
    }

    private fun applyRotation() {
        setViewRotation(rotation)
    }

    private fun updateTicker() {
        val isEnabled = active && needsUpdate
        if (ticker.isRunning() == isEnabled) return
        if (isEnabled) ticker.start() else ticker.stop()
    }

    /**
     * Example with stiffness 1 and damping 0.8, moving from rest at 0 toward 10: a = 10, d = 0, sa
     * = 0.016, so rn = 0.016; on the next step a = 9.984, d = 0.016 and rn ≈ 0.0448.
     */
    private fun stepPhysics() {
        val a = computeTargetRotation()
        val d = rotation - velocity
        val dt: Float = timeStep
        val sa = a * dt * dt
        var rn = damping * d + sa + rotation
        velocity = rotation
        var clamped = true
        // at a limit the previous position is mirrored, so the stick bounces back
        if (rn > maxAngle) {
            velocity = maxAngle - rotation + maxAngle
            rn = maxAngle
        } else if (rn < -maxAngle) {
            velocity = -maxAngle - rotation + -maxAngle
            rn = -maxAngle
        } else {
            clamped = false
        }
        setRotationValue(rn)
        // From rest only sa counts, so at stiffness 1 a gap below 6.25 degrees settles after one
        // step; at a limit a near-zero d is enough.
        if (abs(d) + abs(sa) < 0.01f || (abs(d) < 0.01f && clamped)) {
            needsUpdate = false
            updateTicker()
        }
    }

    fun dispose() {
        ticker.onTick.remove(tickListener)
        ticker.stop()
        disposed = true
    }

    fun reset() {
        // Zeroing the previous position as well leaves no motion to carry over; the ticker and
        // needsUpdate are left as they are.
        setRotationValue(0f)
        velocity = rotation
        applyRotation()
    }

    companion object
}

/*
 * Flies one airplane sprite across the landscape and, after its first tap, loops it back around
 * its heading while it speeds up. tick() runs three stages in order: it turns the sprite by the
 * current angular speed and detects when the tapped heading is passed, then eases angular and
 * forward speed toward their targets, then moves the actor along its heading. The tap handler and
 * tick() share targetRotation, turnsLeft, state and the speed targets. Tinting follows the
 * landscape context's light through a listener that doAdded() registers and doRemoved() removes.
 */
package airplane

import app.track.TapListener
import app.geometry.FloatMath
import app.thunder.ContextDelta
import app.thunder.LandscapeContext
import app.util.DirectionUtil
import app.random.RandomUtil
import app.random.RandomSource
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent
import app.landscape4.LandscapeView
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class AirplaneActor(landscapeView: LandscapeView, mc: DisplayObjectContainer) : LandscapeActor(landscapeView, mc) {
    companion object {
        /**
         * Shared by all instances, so each actor gets a distinct name suffix.
         */
        private var airplaneCount: Int = 0

        private val stateIdle: Int = 0
        private val stateActive: Int = 1

        val activeState: Int
            get() = stateActive
    }

    /**
     * While active, tick() keeps easing the turn and the actor cannot exit the screen.
     */
    private var state: Int = stateIdle

    /**
     * Forward speed per unit of dt, before tick() applies the distance factor; it eases toward
     * speedTarget by acceleration each tick.
     */
    var speedX: Float = 0.05f

    var speedTarget: Float = 0.05f
    private var acceleration: Float = 0.0002f

    private var targetRotation: Float = 0f

    var sideScale: Float = 5f

    /**
     * Zero makes tick() skip rotation; it only changes while active, which only a tap sets.
     */
    private var angularSpeed: Float = 0f
    var angularTarget: Float = 0f
    var turnAccel: Float = 0.000001745329252f
    var speedPixels: Float = 1000f
    var scaleBase: Float = 0.5f

    /**
     * Never reset, so only the first tap on an actor starts the maneuver.
     */
    private var started: Boolean = false

    /**
     * How many more times the plane must pass targetRotation before it returns to idle.
     */
    private var turnsLeft: Int = 0

    private val updateListeners: TapListener = TapListener()

    private val rotationHandler: TapListener.TapHandler

    private val contextListener: ChangeListener<DeltaEvent>

    /**
     * Recomputes the tint from the context for the distance plus 1000 and applies it.
     */
    private fun updateAirColorTransform() {
        val context = landscapeView.context
        val altitudeMeters = distanceMeters + 1000.0f
        val requestColorTransform = requestColorTransform()
        context.computeColorTransform(requestColorTransform, altitudeMeters)
        applyColorTransform()
    }

    init {
        var i = airplaneCount
        airplaneCount = i + 1
        name = "airplane-$i"
        mcDirection = 1
        distanceMeters = 1000.0f
        isInteractive = true
        rotationHandler = object : TapListener.TapHandler {
            override fun onTap(e: PointerEvent) {
                // The first tap makes the plane circle back one to three times and speed up
                if (!this@AirplaneActor.started) {
                    this@AirplaneActor.started = true
                    this@AirplaneActor.angularTarget = 0.0026179938779914945f
                    this@AirplaneActor.turnAccel = 0.000001745329252f
                    this@AirplaneActor.speedTarget = this@AirplaneActor.speedX * RandomUtil.lerp(3.5f, 5.0f)
                    this@AirplaneActor.state = activeState
                    // Normalized into 0 until 2π like the angles in tick(), so they can be
                    // compared; e.g. -0.05 becomes about 6.233.
                    this@AirplaneActor.targetRotation = (((this@AirplaneActor.rotation + 6.283185307179586) % 6.283185307179586)).toFloat()
                    this@AirplaneActor.turnsLeft = 1
                    // Below 0.05 gives 3 turns, 0.05 up to 0.2 gives 2, otherwise 1: about 5%, 15%
                    // and 80%.
                    val v = RandomSource.Default.nextDouble()
                    if (v < 0.05) {
                        this@AirplaneActor.turnsLeft = 3
                    } else if (v < 0.2) {
                        this@AirplaneActor.turnsLeft = 2
                    }
                }
            }
        }

        contextListener = object : ChangeListener<DeltaEvent> {
            override fun onEvent(value: DeltaEvent) {
                // Events can still arrive after disposal; the tint is then left alone.
                if (this@AirplaneActor.isDisposed) {
                    return
                }
                val d = value.data as ContextDelta
                if (d.allChanged || d.lightChanged) {
                    this@AirplaneActor.updateAirColorTransform()
                }
            }
        }
    }

    override fun doAdded() {
        super.doAdded()
        val context = landscapeView.context
        context.onChange.add(contextListener)
        updateListeners.attach(this, rotationHandler)
        updateAirColorTransform()
    }

    override fun doRemoved() {
        val context = landscapeView.context
        context.onChange.remove(contextListener)
        // Undoes both subscriptions from doAdded() before the base class handles removal.
        updateListeners.detach()
        super.doRemoved()
    }

    override var color: Int
        get() = super.color
        set(value) {
            getContainer().getChildByName("color").setColorLight(value)
        }

    override fun tick(dt: Long) {
        super.tick(dt)
        // Set when this step passes the heading the plane had when tapped
        var entry: Boolean = false
        if (angularSpeed != 0.0f) {
            // The turn flips with the sign DirectionUtil gives for direction, and the step grows
            // with dt.
            val offset = -angularSpeed * DirectionUtil.getSignOf(direction) * dt.toFloat()
            val r0 = (((rotation + 6.283185307179586) % 6.283185307179586)).toFloat()
            var r1 = (((r0 + offset + 6.283185307179586) % 6.283185307179586)).toFloat()
            // The flag tells FloatMath.inRange which way the step from r0 to r1 goes; the equality
            // check below covers landing exactly on the target.
            entry = FloatMath.inRange(r0, r1, targetRotation, offset < 0f)
            if (r1 == targetRotation) {
                entry = true
            }
            // On the last remaining turn, crossing π lowers the turn's target and acceleration, so
            // the rest of the loop is flown slower.
            if ((FloatMath.inRange(r0, r1, 3.1415927f, offset < 0.0f) || r1 == 3.1415927f) && turnsLeft == 1) {
                angularTarget = 0.0006981317007977318f
                turnAccel = 0.0000010471975512f
            }
            rotation = r1
        }

        if (state == activeState) {
            if (angularSpeed != angularTarget) {
                // If the step would reach or overshoot the target, diff and the step have
                // different signs or diff is zero, so it snaps; e.g. from 0 toward 0.0026 with dt
                // 16, each tick adds about 0.000028.
                val offset2 = (if (angularSpeed < angularTarget) turnAccel else -turnAccel) * dt.toFloat()
                val diff = angularTarget - (angularSpeed + offset2)
                if (diff * offset2 > 0.0f) {
                    angularSpeed += offset2
                } else {
                    angularSpeed = angularTarget
                }
            }
            if (entry) {
                turnsLeft -= 1
                if (turnsLeft == 0) {
                    // Both angular values go to zero, which stops rotation, but the raised
                    // speedTarget stays for the flight out.
                    state = stateIdle
                    angularSpeed = 0.0f
                    angularTarget = 0.0f
                } else if (RandomSource.Default.nextDouble() < 0.5 && turnsLeft == 1) {
                    speedTarget *= 1.2f
                }
            }
        }

        if (speedX != speedTarget) {
            // Same easing as above; e.g. from 0.05 toward 0.2 with dt 16, each tick adds 0.0032.
            val offset3 = (if (speedX < speedTarget) acceleration else -acceleration) * dt.toFloat()
            val diff2 = speedTarget - (speedX + offset3)
            if (diff2 * offset3 > 0.0f) {
                speedX += offset3
            } else {
                speedX = speedTarget
            }
        }

        // Closer actors move faster on screen: speedPixels 1000 over 400 gives 2.5, over 2500
        // gives 0.4; the spawner uses the same ratio for scale.
        val z = speedPixels / distanceMeters
        // With rotation 0, direction 2 gives a positive dx (rightwards) and direction 1 a negative
        // one.
        val d = if (direction == 2) (rotation + 3.1415927f).toDouble() else rotation.toDouble()
        val sin = (-Math.sin(d)).toFloat()
        val cos = (-Math.cos(d)).toFloat()

        val dx = cos * speedX * dt.toFloat() * z
        worldX += dx
        worldY += sin * speedX * dt.toFloat() * z
        // Exit is checked at the edge the plane moves toward, once its whole width is past it, and
        // never while active, so a circling plane is kept.
        if (dx < 0.0f) {
            val nw = width
            if (worldX + nw < 0.0f && state != stateActive) {
                exited()
            }
        } else {
            if (worldX - width > landscapeView.width2 && state != stateActive) {
                exited()
            }
        }
    }
}

package app.physics2

import app.animation.SpineActor.DirectionMode
import app.animation.SpineActor.InertiaMode
import app.arena.ArenaActor
import app.arena.ScriptArenaActor
import app.geometry.BezierMath
import app.geometry.Vec2
import app.geometry.Vec3
import rs.lib.mp.spine.SpineObject
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.exp

/**
 * Holds per-actor motion state: velocity, pending lift, speed and inertia settings. Actor and
 * skeleton are read from the script on each access, so they follow its current objects.
 */
class ActorPhysics(private val script: ScriptArenaActor) {
    private val actor: ArenaActor
        get() = script.arenaActor
    private val spineObject: SpineObject
        get() = script.arenaActor.spineObject
    private var upwardLift = 0f // extra vertical force, consumed by the next force step

    /** Cleared by scripts whose motion may not be skipped (the saucer's); read by nothing shown. */
    var isSkippable = true

    var speedScale = 2f
        set(value) { field = value }
    var inertiaMode = InertiaMode.NO_INERTIA
        set(value) { field = value }

    fun setInertia(mode: InertiaMode) {
        inertiaMode = mode
    }
    var gravityEnabled = true
    var velocity = Vec3(0f)

    /** Shifts the actor along x; the elapsed time is capped at 0.1. */
    fun moveX(elapsed: Float, speed: Float) {
        val dx = minOf(elapsed, 0.1f) * speed
        val target = actor
        target.worldX = target.worldX + dx
    }

    /** Applies a planar (x, z) force, see [applyForceVector]. */
    fun applyGroundForce(force: Vec2, elapsed: Float, timeScale: Float) {
        applyForceVector(Vec3(force.x, 0f, force.y), elapsed, timeScale)
    }

    /** Apply a 3D force impulse — x,z are planar, y is vertical. Gravity is added when enabled. */
    fun applyForceVector(force: Vec3, elapsed: Float, timeScale: Float) {
        if (!(force.isFinite())) { throw IllegalStateException("Check failed.") };
        // The step uses timeScale capped at 0.1, not elapsed; elapsed only scales the friction
        // term under inertia.
        val elapsedScaled = minOf(timeScale, 0.1f)
        val position = script.getOffsetPosition()
        // Vertical force is the constant 200 plus any pending lift, only when gravity is on. A
        // lift set while gravity is off is still cleared below.
        val gravityForce = Vec3(0f, if (gravityEnabled) upwardLift + 200f else 0f, 0f)
        // Lift applies to exactly one step, so it is reset right after it is read.
        upwardLift = 0f
        if (!position.isFinite()) { throw IllegalStateException("Check failed.") };
        val netForce = Vec3(force.x + gravityForce.x, force.y + gravityForce.y, force.z + gravityForce.z)

        if (inertiaMode == InertiaMode.INERTIA) {
            // Friction is 0.9 of velocity times elapsed. With velocity x 10 and elapsed 0.05,
            // friction is 0.45, and with a force of 0 and a step of 0.1 x drops to 9.955.
            val smoothVelocity = velocity.scale(elapsed)
            val frictionForce = smoothVelocity.scale(0.9f)
            val targetForce = netForce.minus(frictionForce)
            velocity = velocity.plus(targetForce.scale(elapsedScaled))
        } else {
            // Without inertia velocity carries no history; it is half the net force each step.
            velocity = netForce.scale(0.5f)
        }
        if (!velocity.isFinite()) {
            throw IllegalStateException("Check failed.")
        }
        if (actor.getTurnSpeed() > 1.0001f) {
            // The planar (x, z) part of velocity is clamped to the turn speed and written back.
            val clamped = Vec2(velocity.x, velocity.z)
            clamped.clampLength(actor.getTurnSpeed())
            velocity.x = clamped.x
            velocity.z = clamped.y
            if (!velocity.isFinite()) {
                throw IllegalStateException("Check failed.")
            }
        }

        // gravity: fall until the ground height is reached
        if (gravityEnabled) {
            // The floor is the negated falloff at the offset position; y grows downward here, so
            // reaching or passing the floor snaps the actor onto it and stops the fall.
            val floor = -script.getSmoothFalloff(script.getOffsetPosition())
            val target = actor
            target.worldY = target.worldY + (velocity.y * elapsedScaled)
            if (actor.worldY >= floor) {
                actor.worldY = floor
                velocity.y = 0f
            }
            if (!(abs(actor.worldY) <= Float.MAX_VALUE)) {
                throw IllegalStateException("Check failed.")
            }
        }

        // no planar movement for positions out of range
        if (position.x > 10000f || position.y < 1e-6f) return

        // planar (x, z) velocity
        val velocityXZ = Vec2(velocity.x, velocity.z)
        val velocityMagnitudeSq = velocityXZ.x * velocityXZ.x + velocityXZ.y * velocityXZ.y
        // Squared planar speed of at most 1e-6 (speed up to 0.001) counts as standing still, which
        // avoids normalizing a zero vector.
        if (velocityMagnitudeSq <= 1e-6f) return

        // move the target along the velocity, then project both points to image space
        val targetPosition = position.plus(Vec2(velocity.x, velocity.z).scale(elapsedScaled))
        val imgPos = script.toImageSpace(position)
        if (!imgPos.isFinite()) {
            throw IllegalStateException("Check failed.")
        }
        val imgTarget = script.toImageSpace(targetPosition)
        if (!imgTarget.isFinite()) {
            throw IllegalStateException("Check failed.")
        }
        val theta = imgTarget.minus(imgPos)
        val thetaMagnitudeSq = theta.x * theta.x + theta.y * theta.y
        // A move too small to show in image space gives no usable direction and is skipped.
        if (thetaMagnitudeSq <= 1e-6f) return
        theta.normalizeInPlace()
        if (!theta.isFinite()) {
            throw IllegalStateException("Check failed.")
        }
        val rawAngle: Float
        val pi: Float
        when (actor.getDirectionMode()) {
            DirectionMode.BY_DIRECTION -> {
                // With a unit theta, acos(|x|) runs from 0 (horizontal) to pi/2 (vertical);
                // doubling it and dividing by pi maps it onto 0..1.
                rawAngle = acos(abs(theta.x).toDouble()).toFloat() * 2.0f
                pi = PI.toFloat()
            }
            DirectionMode.BY_ANIMATION -> {
                val track = spineObject.state.getCurrent(0)
                checkNotNull(track)
                rawAngle = abs(actor.getAngleByTrack(track))
                // In animation mode the track angle is taken as degrees, so dividing by 90 maps
                // 0..90 onto 0..1.
                pi = 90f
            }
        }
        val angle = rawAngle / pi
        if (!(abs(angle) <= Float.MAX_VALUE)) {
            throw IllegalStateException("Check failed.")
        }
        val stepSize = actor.stepSize
        val pivotRadius = actor.pivotRadius
        // Angle 0 to 0.5 blends step size into pivot radius; 0.5 to 1 then blends toward drop
        // size. With an angle of 0.25 the result is halfway between step size and pivot radius.
        val blended = stepSize + (pivotRadius - stepSize) * BezierMath.inverseLerp(angle, 0f, 0.5f)
        val step = blended + (actor.dropSize - blended) * BezierMath.inverseLerp(angle, 0.5f, 1f)
        // The perspective scale at the actor's depth makes the image-space step shrink with
        // distance.
        val perspective = actor.landscapeView.getTransition().computeScale(position.y)
        val planarVelocity = Vec2(velocity.x, velocity.z)
        val velocityMagnitude = Math.sqrt((planarVelocity.x * planarVelocity.x + planarVelocity.y * planarVelocity.y).toDouble()).toFloat()
        val ts = step * perspective * velocityMagnitude * script.timeScale
        if (!(abs(ts) <= Float.MAX_VALUE)) {
            throw IllegalStateException("Check failed.")
        }
        // Motion is applied in image space along the screen direction and then mapped back, so on
        // screen the stride follows the chosen step size and not raw world speed.
        val displacement = theta.scale(elapsedScaled)
        val newImgPos = imgPos.plus(displacement.scale(ts))
        if (!newImgPos.isFinite()) {
            throw IllegalStateException("Check failed.")
        }
        val newWorldPos = script.toWorldSpace(newImgPos)
        if (!newWorldPos.isFinite()) {
            throw IllegalStateException("Check failed.")
        }
        // toWorldSpace yields coordinates without the script offset, which is added back before
        // the result is stored in world x and z.
        val newGroundPos = Vec2(newWorldPos.x, newWorldPos.z).plus(script.offset)
        if (!newGroundPos.isFinite()) {
            throw IllegalStateException("Check failed.")
        }
        actor.worldX = newGroundPos.x
        actor.worldZ = newGroundPos.y
        if (!(abs(actor.worldX) <= Float.MAX_VALUE)) {
            throw IllegalStateException("Check failed.")
        }
        if (!(abs(actor.worldZ) <= Float.MAX_VALUE)) {
            throw IllegalStateException("Check failed.")
        }
    }

    /**
     * While the actor is inside the area framed by navigation nodes 9, 3 and 15 and beyond z = 1217,
     * stops its z velocity and eases its z back toward 1217.
     */
    fun dampApproachZ(elapsed: Float) {
        val nav = actor.navigation
        // All three nodes are required; without any one of them no damping is applied.
        if (!nav.hasAllNodes(listOf(9, 3, 15))) return

        val a = nav.getNode(9).getPosition()
        val b = nav.getNode(3).getPosition()
        val c = nav.getNode(15).getPosition()

        // The region's z bound is the mean of the y coordinates of nodes 15 and 9; a node's y
        // stands for world z.
        val midY = (c.y + a.y) / 2f
        val dailyZStable = 1217f
        val inTopRegion = actor.worldX > a.x + 5f &&
                          actor.worldX < b.x &&
                          actor.worldZ < midY &&
                          actor.worldZ > dailyZStable

        if (inTopRegion) {
            velocity.z = 0f
            // Exponential ease with rate 10: after 0.1 s the distance beyond 1217 is about 37% of
            // what it was, and it never overshoots.
            actor.worldZ = dailyZStable + (actor.worldZ - dailyZStable) * exp(-elapsed * 10f)
        }
    }
    // path length the turn's velocity is divided by (AnimalWalkScript's comment shows 4)
    var pathLength = 4f
    // the rate velocity eases to its target at (ChickenActor2 sets 4, IdleCommand reads it); its default is shown nowhere: the walk commands' fallback rate, 6
    private var acceleration = 6f

    fun setRate(value: Float) {
        acceleration = value
    }

    fun getAcceleration(): Float = acceleration

    /** Eases velocity to [target] at [rate] (StopMoveCommand's rule: target + (velocity - target) * exp(-dt * rate)). */
    fun approach(target: Vec3, rate: Float, dt: Float) {
        velocity = target + (velocity - target).scale(exp(-dt * rate))
    }
    // the mass the walk's velocity is divided by (MoveAction's turn); nothing sets another: 1
    var mass = 1f

    // the bench sitter and the skier switch their motion off (GrandpaBench, GrandpaSki); what it stops is shown nowhere: kept only
    var isEnabled = true
        private set

    fun setEnabled(value: Boolean) {
        isEnabled = value
    }

    // the butterflies' motion does not loop (ButterflyAnimator); what a loop repeats is shown nowhere: kept only
    var isLoop = true
        private set

    fun setLoop(value: Boolean) {
        isLoop = value
    }

    /** The motion's damping (GrandpaSki, GrandpaArtist set it); what it damps is shown nowhere: kept only. */
    var damping = 0f
        private set

    fun setDamping(value: Float) {
        damping = value
    }

    // the exit and gone commands halt the actor's motion (as SitDownState's cancel does)
    fun stop() {
        velocity = Vec3(0f)
    }
}

/*
 * Runs the first step of a walk. start() chooses a start animation from the actor's leg, facing or
 * head direction and plays it on track 0 at the chosen speed, adding a hand track on track 1 for
 * actors with hands or GrandmaActor. For diagonal, non-horizontal tracks it also computes a target
 * position from a wall part offset in screen space. update() moves the actor while the animation
 * plays; once track 0 is empty, complete or unnamed, updatePosition() places the actor, freezes
 * the walk animation on a frame and finishes. setLeg and setSpeed take effect only if called
 * before start().
 */
package actor.actions

import app.animation.AnimationData
import app.arena.CompassHelper
import app.geometry.Vec2
import app.physics2.Command
import app.util.DirectionUtil
import village.sprite.WeatherPartRegistry as WallBounds
import grandma.GrandmaActor
import village.VillageActor

class MoveAction2 : Command() {
    override fun getName(): String = "startMove"

    /**
     * Leg to start from. A value of 0 makes start() replace it with the actor's current direction.
     */
    private var leg: Int = 0
    private lateinit var startPos: Vec2
    private var speed: Float = 1.0f
    /**
     * Holds the actor's trackAngle captured in start(). It selects diagonal animation names here
     * and the diagonal branch in updatePosition().
     */
    private var state = 0
    /**
     * Set only in start(), for diagonal non-horizontal tracks when a wall part exists. While null,
     * update() skips the Z interpolation and updatePosition() skips the snap.
     */
    private var targetPos: Vec2? = null

    fun setSpeed(value: Float) {
        speed = value
    }

    fun setLeg(value: Int) {
        leg = value
    }

    override fun start() {
        val a = script.arenaActor
        if (!a.isSpawned) {
            throw IllegalStateException("Check failed.")
        }
        script.arenaActor.isVisible = true
        this.state = a.trackAngle
        if (leg == 0) leg = a.direction
        a.isPlay = true
        // Captured before any motion so that update() and updatePosition() measure from where the
        // step began.
        startPos = a.getWorldPositionXZ()
        a.setCurrentLeg(leg)
        var defaultAnimationName = a.resolveAnimationName("start")

        var animationName: String
        if (a.hasLegs()) {
            animationName = a.resolveAnimationName("start_" + DirectionUtil.getDirectionNameLower(leg))

            // With legs and not diagonal, a missing per-leg animation is an error only when the
            // requested leg differs from the actor's direction. For the actor's own direction, the
            // plain "start" fallback below is used.
            if (!a.isDiagonal() && !script.spineObject.state.hasAnimation(animationName) && leg != a.direction) {
                throw IllegalStateException("No animation for requested leg \"" + DirectionUtil.getDirectionNameLower(leg) + "\"")
            }

            // Diagonal actors replace the per-leg name with the compass name of the captured track
            // angle plus "_start". They fall back to "start" when that animation is absent.
            if (a.isDiagonal()) {
                animationName = a.resolveAnimationName(CompassHelper.INSTANCE.getDirectionName(state) + "_start")
            }
            if (!script.spineObject.state.hasAnimation(animationName)) {
                animationName = a.resolveAnimationName("start")
            }
        } else {
            // Without legs, names are tried in this order: "start", then "start_" with the default
            // direction, then, for a VillageActor, "<head direction>_start". If that last one is
            // also missing, the previous default is kept.
            if (!script.spineObject.state.hasAnimation(defaultAnimationName)) {
                defaultAnimationName = a.resolveAnimationName("start_" + DirectionUtil.getDirectionNameLower(DirectionUtil.getDefaultDirection()))
            }
            animationName = defaultAnimationName
            val actor = a
            if (!script.spineObject.state.hasAnimation(defaultAnimationName) && actor is VillageActor) {
                animationName = actor.getHeadDirectionName() + "_start"
                animationName = a.resolveAnimationName(animationName)
                if (!script.spineObject.state.hasAnimation(animationName)) {
                    animationName = defaultAnimationName
                }
            }
        }
        // The body animation does not loop, and its timeScale is the value given to setSpeed.
        script.actions.play(0, AnimationData(animationName, false, delay = 0.0f, timeScale = this.speed))

        val shouldAnimateBags = false // no actor carries a bag (bagHolder is shown nowhere)
        if ((a.hasHands() || a is GrandmaActor) && !shouldAnimateBags) {
            val trackName = "tracks/hand/start/" + (a as VillageActor).getCarryAnimSuffix()
            this.script.actions.play(1, AnimationData(trackName, false, delay = 0.0f))
        }

        // Target is the world point of (screen point of startPos + part offset × Z scale ÷
        // projector ratio). If the location is not a WallBounds or no part exists for this angle
        // and leg, it returns early and targetPos stays null.
        if (a.isDiagonal() && !CompassHelper.INSTANCE.isHorizontal(state)) {
            val space = a.poseSet?.location
            val attachmentBounds = (space as? WallBounds) ?: return

            val projector = a.requireProjector()
            val topLimit = attachmentBounds.getCurrentPart(state, leg)
            topLimit ?: return
            val wallHorizont = topLimit.scale(a.getZScale()).divide(projector.ratio)
            val sp = projector.toScreenPoint(startPos)
            targetPos = projector.toWorldPoint(sp + wallHorizont)
        }
    }

    override fun update(dt: Float) {
        val a = script.arenaActor
        if (!a.isSpawned) {
            throw IllegalStateException("Check failed.")
        }

        // A null current entry on track 0 means no start animation is running, so the step
        // completes at once.
        var entry = script.arenaActor.getTrackEntries().getCurrent(0)
        if (entry == null) {
            updatePosition()
            return
        }

        var keyFrame = script.arenaActor.startKeyFrame
        // Nothing moves until the start animation reaches the key frame.
        if (keyFrame != null && entry.currentFrame < keyFrame) return
        val actorSpeed = script.arenaActor.walkSpeed
        // delta is used only by applyGroundForce in the legless branch.
        val delta = if (actorSpeed > 1.0E-8f) script.scriptCommands.speedScale else 6f
        val actor = a

        val stv = actor.getFacingVector()
        val vel = stv.scale(actorSpeed)
        if (actor.hasLegs()) {
            // speed sync
            val trackDuration = a.startPose?.getLeg(leg) as Float?
            if (trackDuration != null) {
                // Example: a track duration of 1.0 with 30 frames and key frame 10 gives 1.0 − 10
                // × 1.0 ÷ 30 ≈ 0.667, which is the time left after the key frame.
                var duration = entry.trackDuration
                if (keyFrame != null) {
                    duration = entry.trackDuration - keyFrame * entry.trackDuration / entry.frameCount
                }
                // At speed 1 no extra X motion is added. Otherwise moveX receives sign × leg value
                // ÷ remaining duration × (1 − speed). For example, leg 30, duration 0.5 and speed
                // 0.5 give 60 × 0.5 = 30.
                if (speed != 1.0f) {
                    val direction = DirectionUtil.getSignOf(a.direction);
                    val targetSpeed = direction * trackDuration / duration
                    script.scriptCommands.moveX(dt, targetSpeed * (1 - speed))
                }
            }

            // Progress is the fractional track position. With a key frame it is instead the share
            // of frames after it: frame 20 of 30 with key frame 10 gives 10 ÷ 20 = 0.5.
            var progress: Float = entry.trackTime / entry.trackDuration % 1.0f
            if (keyFrame != null) {
                progress = (entry.currentFrame - keyFrame).toFloat() / (entry.frameCount - keyFrame).toFloat()
            }

            if (targetPos != null && !entry.isComplete) {
                val targetY = targetPos!!.components[1]
                // virtualWorldZ moves linearly from startPos's second component to targetPos's as
                // progress goes from 0 to 1.
                a.virtualWorldZ = progress * (targetY - startPos.components[1]) + startPos.components[1]
            }
        } else {
            script.scriptCommands.applyGroundForce(vel, delta, dt)
        }

        if (entry.isComplete || entry.animationName == null) {
            updatePosition()
            return
        }
    }

    private fun updatePosition() {
        val a = script.arenaActor
        // Diagonal vertical steps snap to targetPos and clear virtualWorldZ with NaN.
        if (a.isDiagonal() && !CompassHelper.INSTANCE.isHorizontal(state)) {
            if (targetPos != null) {
                a.setWorldPositionXZ(targetPos!!)
                a.virtualWorldZ = Float.NaN
            }
        } else {
            // applying correction
            val bind = a.startPose
            if (bind != null) {
                val correctionTime = a.rawDirection
                // Other steps set worldX to startPos x plus the startPose value for rawDirection,
                // signed by direction and divided by speed. For example, a value of 40 at speed
                // 0.5 with sign −1 gives x − 80.
                val correctionX = (bind.getLeg(correctionTime) as Number).toFloat()
                val correctionSign = DirectionUtil.getSignOf(a.direction) // get positive or negative depending on direction to which actor is looking
                val correction = correctionSign * correctionX / speed // lineal correction
                a.worldX = startPos.components[0] + correction
            }
        }
        // The walk frame is frozen before finish(), so the next command starts from a held walk
        // pose.
        freezeTrackFrame()
        finish()
    }

    private fun freezeTrackFrame() {
        val a = script.arenaActor
        // restart the walk animation on track 0 and hold it on the leading leg's frame
        val e = a.playTrack(0, a.resolveAnimationName(a.walkAnimationName))
        // The frame is chosen from rawDirection, so the held pose matches the leading leg.
        e.setFrame(a.getFrameForTrack(e, a.rawDirection))
        e.stop()
    }
}

/** CommandGo's first step off a given leg (setLeg, setSpeed) is this start-of-walk command. */
typealias StepStartAction = MoveAction2


/*
 * Plays an actor's stop animation and moves the actor during it, then settles pose, position and
 * tracks before finishing. start chooses the animation, from a leg- and direction-aware cascade
 * for locked actors or a fallback list otherwise. It also records the start position and, for
 * diagonal non-horizontal stops, a projected stop point, and may shorten the clip by trimFactor.
 * update drives movement each frame, by leg-length steps for locked actors or a ground force
 * otherwise, and with isExact damps x onto destination. When the track completes, finish2 snaps
 * position, clears the hand track where needed and calls finish.
 */
package actor.actions

import app.animation.AnimationData
import app.arena.CompassHelper
import app.geometry.Vec2
import report.ErrorReporter
import app.physics2.Command
import app.util.DirectionUtil
import grandma.GrandmaActor
import grandpa.GrandpaActor
import rs.core.p
import rs.core.severe
import rs.lib.mp.spine.SpineTrackEntry
import village.VillageActor
import village.sprite.WeatherPartRegistry
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.exp
import kotlin.math.sign
import kotlin.math.sin

class StopMoveCommand : Command {
    private lateinit var track: SpineTrackEntry
    private var isExact = false
    /**
     * Leading leg as a direction value; in locked stops it is the mirror of rawDirection and
     * selects the end_<leg> clip, the leg length and the forecast offset.
     */
    private var leadingLeg = 1
    /**
     * Only its x is read, as the target for isExact stops.
     */
    private var destination: Vec2
    private lateinit var startPos: Vec2
    /**
     * NaN plays the stop clip whole; any other value shortens it in start.
     */
    private var trimFactor = Float.NaN
    /**
     * Playback speed for locked stops; finish2 divides the leg travel by it, and update moves the
     * remaining (1 - timeScale) share itself.
     */
    private var timeScale = 1f
    private var angle8: Int = 0
    /**
     * Set only in locked, diagonal, non-horizontal stops, and only when a forecast offset is
     * available.
     */
    private var stopPos: Vec2? = null
    private val description: String

    constructor() : this(false, Vec2(0f, 0f))

    constructor(isExact: Boolean, legacyDestination: Vec2, trimFactor: Float = Float.NaN) {
        this.isExact = isExact
        this.destination = legacyDestination
        this.description = "stopMove(isExact=$isExact, dst=$legacyDestination, trimFactor=$trimFactor)"
        this.trimFactor = trimFactor
    }

    /**
     * Runs once the stop track completes; restores the pose and aligns the position with where the
     * stop leaves the actor.
     */
    private fun finish2() {
        p("stop.done()")
        val actor = script.arenaActor
        if (actor.isDiagonal() && !CompassHelper.INSTANCE.isHorizontal(this.angle8)) {
            this.stopPos?.let {
                actor.setWorldPositionXZ(it)
                actor.virtualWorldZ = Float.NaN
            }
            actor.resetPose()
        } else {
            // Puts x one scaled leg length from the start: leg 40 with timeScale 2 and a positive
            // direction sign gives startPos.x + 20.
            val legsDistance = actor.legPair
            if (legsDistance != null) {
                actor.resetPose()
                val leg = (legsDistance.getLeg(this.leadingLeg) as Number).toFloat()
                val dx = leg / timeScale
                actor.worldX = startPos.x + DirectionUtil.getSignOf(actor.direction)*dx
            } else {
                actor.isDirectionForced = true
            }
        }
        this.track.stop()
        // Track 1 holds the hand clip started in start, so here it is stopped, unnamed and emptied
        // together.
        if (actor.isEndAnimation() || actor is GrandmaActor) {
            val trackEntry = actor.trackEntries[1]
            trackEntry?.stop()
            actor.trackNames[1] = ""
            actor.trackEntries[1] = null
            actor.spineObject2.state.setEmptyAnimation(1, 0.0f)
        }
        // A stop from run leaves the actor walking rather than in the run base animation.
        if (this.script.arenaActor.currentBaseAnimation == "run") {
            this.script.startWalking()
        }
        actor.isDirectionForced = true
        check(actor.isDirectionForced)
        finish()
    }

    /**
     * Fallback candidates in priority order; start takes the first one the skeleton has.
     */
    private fun stopAnimationNames(): Array<String> {
        val actor = this.script.arenaActor
        return arrayOf(
            actor.resolveAnimationName("stop"),
            actor.resolveAnimationName("end"),
            actor.resolveAnimationName("end_left"),
            actor.resolveAnimationName("end_right"),
            actor.resolveAnimationName(actor.currentBaseAnimation + "_stop"),
            actor.resolveAnimationName(actor.currentBaseAnimation + "_finish")
        )
    }

    override fun start() {
        val actor = this.script.arenaActor
        // Angle and start position are captured first because update and finish2 read them;
        // startPos is lateinit and throws if update runs before start.
        angle8 = actor.trackAngle
        startPos = actor.getWorldPositionXZ()
        var stopAnimation: String? = null
        if (actor.isLocked()) {
            val dir = actor.rawDirection
            // A zero rawDirection is logged and replaced by 2, so a leg is still chosen.
            val leadingLeg2 = if (dir != 0) dir else {
                val nl = ErrorReporter
                nl.put("s.id", this.script.scriptId)
                nl.log("CommandStopMode, leadingLeg undefined for ${actor.name}")
                2
            }
            leadingLeg = DirectionUtil.mirrorDirection(leadingLeg2)
            stopAnimation = actor.resolveAnimationName("end")
            val stopAnimation2 = stopAnimation
            if (actor.currentBaseAnimation == "walk") {
                // For walk, diagonal actors try <direction>_end, then end_<leg>, then end; each
                // step keeps its choice only if the skeleton has it.
                val stopAnimation3 = when {
                    actor.isDiagonal() -> actor.resolveAnimationName(CompassHelper.INSTANCE.getDirectionName(this.angle8) + "_end")
                    else -> stopAnimation2
                }
                val stopAnimation4 = when {
                    this.script.spineObject.state.hasAnimation(stopAnimation3) -> stopAnimation3
                    else -> actor.resolveAnimationName("end_" + DirectionUtil.getDirectionNameLower(leadingLeg))
                }
                stopAnimation = when {
                    this.script.spineObject.state.hasAnimation(stopAnimation4) -> stopAnimation4
                    else -> actor.resolveAnimationName("end")
                }
            }
            // Throws when the locked choice is missing, for example a non-walk base animation
            // whose end clip does not exist.
            check(this.script.spineObject.state.hasAnimation(stopAnimation))
            if (actor.isDiagonal() && !CompassHelper.INSTANCE.isHorizontal(this.angle8)) {
                val actor2: WeatherPartRegistry? = actor.poseSet?.location as? WeatherPartRegistry
                // Stop point is startPos in screen space plus the forecast offset scaled by z
                // scale and divided by the projector ratio, mapped back to world space.
                if (actor2 != null) {
                    val projector2 = actor.requireProjector()
                    val v2 = actor2.getForecastPart(this.angle8, leadingLeg)
                    v2?.scale(actor.getZScale())?.divide(projector2.ratio)
                        ?.let {
                            this.stopPos = projector2.toWorldPoint(projector2.toScreenPoint(startPos).plus(it))
                        }
                }
            }
        }
        if (stopAnimation == null) {
            stopAnimation = stopAnimationNames().firstOrNull { this.script.spineObject.state.hasAnimation(it) }
        }
        val animName = when {
            // Grandpa actors get a last try with the end clip for the head direction.
            stopAnimation == null && actor is GrandpaActor -> when {
                this.script.spineObject.state.hasAnimation(actor.resolveAnimationName(actor.getHeadDirectionName() + "_end")) -> actor.resolveAnimationName(
                    actor.getHeadDirectionName() + "_end"
                )
                else -> stopAnimation
            }
            else -> stopAnimation
        } ?: run {
            // With no animation, nothing plays and the command finishes at once.
            severe(this.script.actor.name + " CommandStopMove.set() Can't find animation to stop walking")
            finish()
            return
        }
        p("stop.set(), angle8=$angle8, animName=${animName}")
        if (this.trimFactor.isNaN()) {
            if (actor.isLocked()) {
                // Locked stops play at timeScale with zero mix, except for the actor named dog,
                // which passes NaN.
                val mix = if (actor.name == "dog") Float.NaN else 0f
                this.script.actions.playAnimation(0, AnimationData(animName, false, mix = mix, timeScale = timeScale))
            } else {
                this.script.actions.playAnimation(0, AnimationData(animName, false))
            }
            val settings2 = actor.poseSet?.settings
            // Hand track 1 gets the matching end clip only when the pose set has no settings and
            // the clip exists.
            if (actor is VillageActor && (actor is GrandmaActor || actor.isEndAnimation()) && settings2 == null) {
                val pathWithSuffix = "tracks/hand/end_" + DirectionUtil.getDirectionNameLower(leadingLeg) + "/" + actor.getCarryAnimSuffix()
                if (actor.spineObject2.state.hasAnimation(pathWithSuffix)) {
                    this.script.actions.playAnimation(1, AnimationData(pathWithSuffix, false, mix = 0f))
                }
            }
            // Track 0 must now hold the clip just played; checkNotNull throws otherwise.
            val trackEntry = checkNotNull(actor.trackEntries[0])
            this.track = trackEntry
            return
        }
        val track = checkNotNull(this.script.actions.playAnimation(0, AnimationData(animName, false, false)))
        val trimFactor: Float = trimFactor
        // inverse smoothstep of trimFactor squared
        val a1 = 0.5f - sin(asin(1f - trimFactor * trimFactor * 2f) / 3f)
        // Worked values of the scale: trimFactor 1 gives 1, about 0.707 gives 0.5 and 0 gives 0,
        // so the first entry's duration is cut to that fraction.
        track.setTrackDuration(track.trackDuration * a1)
        this.track = track
        // A second entry of the same clip starts at its own end and mixes in over 0.25 seconds.
        val track2 = this.script.actions.playAnimation(0, AnimationData(animName, false, true))
        if (track2 != null) {
            track2.setMixDuration(0.25f)
            track2.setTrackTime(track2.trackDuration)
        }
    }

    override fun update(dt: Float) {
        val actor = this.script.arenaActor
        // Side of the destination before this frame's moves, compared at the end to detect a
        // crossing.
        val signum = sign(actor.worldX - destination.x)
        val d = actor.getCurrentAngle()
        // With no current angle the ground force uses a fixed speed of 6 instead of the script's
        // speedScale.
        val speed = if (d > 1.0E-8f) this.script.scriptCommands.speedScale else 6f
        val v2 = actor.getFacingVector().scale(d)
        val trackEntry = checkNotNull(actor.trackEntries[0])
        val trackOverride = actor.getTrackOverride()
        val reachedOverride = trackOverride != null && trackEntry.currentFrame >= trackOverride
        if (actor.isLocked()) {
            val leg = (actor.legPair?.getLeg(leadingLeg) as Number?)?.toFloat()
            if (leg != null && timeScale != 1f && !reachedOverride) {
                val duration = trackEntry.trackDuration
                // Override frame converted to seconds: frame 15 of 30 in a 1 s clip gives 0.5 s.
                val fixedDuration = trackOverride?.let { it * trackEntry.trackDuration / trackEntry.frameCount } ?: duration
                val velocity = (DirectionUtil.getSignOf(actor.direction) * leg / fixedDuration)
                // The clip covers timeScale of the leg travel, so this moves the rest: leg 40 over
                // 0.5 s at timeScale 0.5 gives 80 * 0.5 = 40 units per second.
                this.script.scriptCommands.moveX(dt, velocity * (1 - timeScale))
            }
            // Progress fraction used to blend virtualWorldZ from the start's y toward stopPos.y.
            var trackTimeFix = trackEntry.trackTime / trackEntry.trackDuration % 1f
            trackOverride?.let {
                val d = (trackEntry.frameCount - it)
                trackTimeFix = trackEntry.currentFrame.toFloat() / d
            }
            stopPos?.let {
                if (!trackEntry.isComplete) {
                    actor.virtualWorldZ = startPos.y+ trackTimeFix*(it.y - startPos.y)
                }
            }
        } else {
            if (!reachedOverride) {
                this.script.scriptCommands.applyGroundForce(v2, speed, dt)
            }
        }
        // Locked or non-exact stops end with the clip; exact unlocked stops also need x within 1
        // unit of destination.
        if (trackEntry.isComplete && (actor.isLocked() || (!isExact || (abs(actor.worldX - destination.x) < 1f)))) {
            if (this.isExact) {
                actor.worldX = destination.x
                val velocity = this.script.scriptCommands.velocity
                velocity.x = 0f
                velocity.y = 0f
                velocity.z = 0f
            }
            this.finish2()
        }
        if (this.isExact && !actor.isLocked()) {
            val t = (trackEntry.trackTime / trackEntry.trackDuration).coerceIn(0f, 1f)
            // pulls x towards the destination, harder as the track progresses
            val dynamicResponse = exp(-dt * (6f * t * t))
            // At t = 1 and dt = 1/60 the factor is exp(-0.1), about 0.905, so the gap shrinks by
            // about 10% per frame; at t = 0 nothing changes.
            actor.worldX = destination.x + (actor.worldX - destination.x) * dynamicResponse
            val velocity = this.script.scriptCommands.velocity
            velocity.x = 0f + (velocity.x - 0f) * dynamicResponse
            // A changed sign means x crossed or reached the destination, so it is pinned there and
            // all velocity is zeroed.
            if (signum == sign(actor.worldX - destination.x)) return
            actor.worldX = destination.x
            val velocity2 = this.script.scriptCommands.velocity
            velocity2.x = 0f
            velocity2.y = 0f
            velocity2.z = 0f
        }
    }

    /**
     * Read by start, update and finish2, so it must be set before the command starts to affect the
     * clip.
     */
    fun setTimeScale(v: Float) {
        this.timeScale = v
    }

    override fun getName(): String = this.description
}

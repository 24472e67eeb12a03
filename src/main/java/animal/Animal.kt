package animal

import app.animation.SpineActor
import app.arena.Arena
import app.arena.ArenaActor
import app.arena.ArenaLayout.BaseId
import animal.CatPose as BasePose
import app.arena.ScriptArenaActor as ArenaScript
import app.arena.LevelSet
import app.physics2.Command
import app.random.RandomUtil
import app.scene.walk.VillageLevel
import app.scene.walk.VillageMap
import app.util.DirectionUtil
import app.village.VillageArena
import kotlin.math.abs

/**
 * Base class for village animals.
 */
abstract class Animal(arena: Arena) : ArenaActor(arena) {
    /** Sub-script attached by an [AnimalWalkScript], if any. */
    var walkScript: ArenaScript? = null
    var active: Boolean = true
    var paused: Boolean = false

    var pose: BasePose = BasePose.STAND
        set(value) {
            if (field == value) return
            field = value
        }

    init {
        setTurnSpeed(1f)
        stepSize = 1f
        pivotRadius = 1f
        dropSize = 1f
        // NaN until a subclass sets a speed; any arithmetic on it, such as the run blends below,
        // yields NaN.
        walkSpeed = Float.NaN
        setAnimationDirection(2)
    }

    /** Set when the actor must take its facing from the script (reset) and cleared by the scripts that turn it; read by none. */
    var forceDirection = false

    /** The walk direction (1 or 2) of the leg pose the current animation shows; see updateDirection. */
    private var animationDirection = 2

    fun setAnimationDirection(value: Int) {
        animationDirection = value
    }

    /** The leg direction of track [track]'s animation: the one updateDirection last worked out. */
    fun getTrackDirection(track: Int): Int = animationDirection

    protected val villageArena: VillageArena
        get() = arena as VillageArena

    val villageLevel: VillageLevel
        get() = getLevel() as VillageLevel

    val villageLevelMap: VillageMap
        get() = levelRegistry as VillageMap

    override fun getAnimationAngle(name: String, t: Float)  : Float {
        val baseSpeed = walkSpeed * speedScale
        return when (name) {
            "run/from_walk" -> {
                // Smoothstep: s is 0 at t=0 and 1 at t=1, with zero slope at both ends. At t=0.25,
                // s = 0.15625.
                val s = t * t * (3 - 2 * t)
                baseSpeed + (getRunSpeed() - baseSpeed) * s
            }

            "run/to_walk" -> {
                val s = t * t * (3 - 2 * t)
                getRunSpeed() + (baseSpeed - getRunSpeed()) * s
            }

            else -> super.getAnimationAngle(name, t)
        }
    }

    /** Whether the actor takes request [request] on (the actors give their script's answer); none here. */
    open fun canHandleRequest(request: String): Boolean = false

    fun poseActivity(pose: BasePose): Command = createPoseActivity(pose)

    /** Builds a [BasePose] animation activity; poses aren't supported by every animal. */
    protected open fun createPoseActivity(pose: BasePose): Command {
        // Subclasses that support poses must override this; otherwise poseActivity always throws.
        throw IllegalStateException("Poses aren't supported by this animal")
    }

    /**
     * Estimates the time in milliseconds the animal needs to reach [targetLevelId].
     * Returns 0 while the animal is on the default level.
     */
    fun estimateTravelTime(targetLevelId: BaseId): Long {
        if (levelIdValue == BaseId.DEFAULT.undefined) return 0
        var ms: Long
        // Same level: a random whole number of seconds from randomLong(1, 5).
        if (levelIdValue == targetLevelId) ms = RandomUtil.randomLong(1, 5) * 1000L
        else {
            val targetLevel = levelRegistry.requireLevel(targetLevelId)
            val myLevel = levelRegistry.requireLevel(levelIdValue)
            val yDiff = abs(targetLevel.baseY - myLevel.baseY)
            // 10 ms per unit of height. A yDiff of 50 gives 500 ms.
            ms = (yDiff / 0.1f).toLong()
        }
        val baseAnimId = currentBaseAnimation
        // Running takes a fifth of the time: 500 ms becomes 100 ms.
        if (baseAnimId == "run") ms = (ms * 0.2f).toLong()
        return ms
    }

    /**
     * Computes the inertia distance of animation [animName] from its duration
     * and the walk script's animation speed; 0 without an [AnimalWalkScript].
     */
    protected fun computeInertia(animName: String, speed: Float, scale: Float): Float {
        val walkScript = script as? AnimalWalkScript ?: return 0f
        val duration = spineObject.state.getAnimationDuration(animName) * walkScript.getAnimationSpeed(0, animName) + 0.5f
        check(duration - 0.5f > 1e-6f) { "probably animation $animName not found" }
        // Speed 2, duration 1.5 and scale 1 give 1.5, or 2.025 with INERTIA.
        val inertia = speed * 0.5f * duration * scale
        // Exhaustive over the enum, so a new mode needs its own branch here.
        return when (walkScript.scriptCommands.inertiaMode) {
            SpineActor.InertiaMode.NO_INERTIA -> inertia
            SpineActor.InertiaMode.INERTIA -> inertia * 1.35f
        }
    }

    fun findLevel(vDirection: Int): VillageLevel? { return LevelSet.findNeighbor(villageLevelMap.walkableLevels, levelIdValue, vDirection) as VillageLevel? }

    /**
     * Throws IllegalStateException when there is no walkable level in that direction.
     */
    fun requireLevel(vDirection: Int): VillageLevel = checkNotNull(findLevel(vDirection))

    override fun reset() {
        super.reset()
        forceDirection = true
        pose = BasePose.STAND
        // Back on the default level, estimateTravelTime returns 0.
        setLevelId(BaseId.DEFAULT.undefined)
    }

    open fun updateDirection() {
        val curAnim = trackNames[0]
        val entries = trackEntries
        val entry = entries[0] ?: return

        // Fraction through the current loop, in [0, 1). A zero duration gives NaN, which falls
        // through to direction 2 below.
        val t = (entry.trackTime / entry.trackDuration) % 1f
        var newDir = 1
        if (curAnim == resolveAnimationName("default") ) {
            // Direction 2 for the first 30% and from 60% on; direction 1 in between.
            if (t < 0.3 || !(t < 0.6)) newDir = 2
        } else if (curAnim == resolveAnimationName("start") || curAnim == resolveAnimationName("end") ) {
            newDir = 2
        } else if (curAnim == resolveAnimationName("start_left")) {
            newDir = 1
        } else if (curAnim == resolveAnimationName("start_right") || curAnim == resolveAnimationName("end_left") ) {
            newDir = 2
        } else if (curAnim == resolveAnimationName("end_right") || curAnim == resolveAnimationName("turn") ) {
            newDir = 1
        } else if (curAnim == resolveAnimationName("run_walk") ||  curAnim == "idle/default" ) {
            newDir = 2
        } else {
            newDir = 2
        }

        // newDir is worked out for direction 2 and mirrored when the actor faces any other way.
        setAnimationDirection(if (direction != 2) DirectionUtil.mirrorDirection(newDir) else newDir)
    }

    /**
     * Only track direction 1 gets a shadow.
     */
    open fun shadowFor(baseAnim: Int): Float { return if (getTrackDirection(baseAnim) == 1) 0.5f else 0.0f }

    /**
     * Registers the run blends so getAnimationAngle handles them.
     */
    override fun getSpecialAnimations(): Set<String?> { return super.getSpecialAnimations() + setOf<String>("run/from_walk", "run/to_walk") }
}

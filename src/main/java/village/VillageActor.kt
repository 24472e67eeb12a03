/*
 * Drives a village character on top of ArenaActor: it picks walk speeds and facing from the names
 * and timing of its body animation, layers hand and head animations on tracks 1, 3 and 4, and
 * keeps a carried item attached to the slot that matches the actor's side. onTrackStarted is the
 * hub: each new body animation on track 0 hooks step sounds, starts or fades the hand track and
 * restarts head motion according to headVariation. updateHeadTracking, called with a time step,
 * turns the head toward headTarget. Direction changes go through the overridden direction setter,
 * which detaches and reattaches the carried item, so addCarryItem must record the item before a
 * flip. Skin choice follows the context's appearance through a listener that is registered only
 * while on stage, and release resets skeleton and skin.
 */
package village

import app.animation.AnimationData
import app.animation.SpineActor
import app.arena.ActorPairController
import app.arena.Arena
import app.arena.ArenaActor
import app.arena.CompassHelper.INSTANCE as CompassHelper
import app.arena.ScriptArenaActor
import app.util.MathUtil
import app.geometry.Vec2
import app.mood.SceneTrackLists
import app.mood.SceneTrackLists.INSTANCE as HeadTracks
import app.village.VillageArena
import app.village.VillageLandscape
import app.random.RandomUtil
import rs.core.MpLogger
import rs.core.event.EventDispatcher
import rs.core.p
import rs.core.severe
import rs.lib.mp.gl.actor.PhysicsActor
import app.cache.NameHasher as NumberedNames
import time.TimeUtils
import app.util.Clock
import app.util.DirectionUtil
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random
import village.AnimationActions as ScriptHuman
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

/** The head tracks' animations (SceneTrackLists' head track paths). */
private val SceneTrackLists.names: Array<String>
    get() = headTrackPaths

abstract class VillageActor(arena: Arena) : ArenaActor(arena) {
    abstract fun getTrackAnim(index: Int): Pair<String, String>

    /**
     * These three curve values feed MathUtil.bezier in getStartSpeed and getEndSpeed, so each
     * subclass shapes how fast it speeds up and slows down.
     */
    abstract fun getEaseStartSpeed(): Float
    abstract fun getEaseEndFrom(): Float
    abstract fun getEaseEndTo(): Float

    abstract fun getHeadVariationType(): ScriptHuman.AnimationBuilder

    var stateMachine: ActorPairController? = null
    private var skeletonName: String? = null
    private var enabled = false
    /**
     * Counts down by the dt passed to updateHeadTracking; when it reaches zero or below, head
     * motion falls back to RANDOM.
     */
    private var headCountdown = 0
    var headTarget: PhysicsActor? = null

    var nextScript: HomeAnimNames? = null

    var headVariation = HeadVariation.RANDOM
        private set
    var carryDirection = 0
    var carriedItem: CarriedItem? = null
        private set
    var flipPending = false

    private var handSlot: String? = null
    private var handBone: String? = null
    var overrideSkin: String? = null
        private set
    var altSkinName: String? = null

    /**
     * Skins for which altSkinName may stand in while the display is in mini mode (see updateSkin).
     */
    var skinNames: Array<String> = emptyArray()
    /**
     * Slots whose alpha follows enabled: 1 when enabled, 0 when not.
     */
    var slotNames2: Array<String> = emptyArray()
    /**
     * Facing to use per skeleton name, read by setSkeleton; a name with no entry faces 1.
     */
    protected var variationByName: Map<String?, Int> = emptyMap()

    /**
     * Mix time of the empty animation queued on head track 3 before each new head animation.
     */
    val headFade = 0.3f

    private val maxHeadTimer = 8

    /**
     * Returned by getTrackCount and so also used as resetFacing's starting facing value of 1.
     */
    private val defaultTrack2 = 1

    /**
     * Seeded with Clock.now() on first use, so the random head choices differ between runs.
     */
    private val randomLazy = lazy { createRandom() }

    val events = EventDispatcher<Int>()

    /**
     * Held as one instance so that doStageRemoved can remove the same reference that doStageAdded
     * registered.
     */
    private val skinChangeListener: (Any?) -> Unit = { refreshSkin() }

    private fun createRandom(): Random = Random(Clock.now())

    /**
     * Maps a body track name to the prefix of its head animations; any name not listed gives null,
     * and callers then fall back to "tracks/head2/0/".
     */
    private fun headTrackPath(s: String): String? {
        when (s) {
            "walk/90_to_90" -> {
                return "tracks/head2/45/"
            }

            "walk/45_to_90" -> {
                return "tracks/head2/90/"
            }

            "walk/0_to_45" -> {
                return "tracks/head2/45/"
            }

            "home_in/direct", "home_in/scene" -> {
                return "tracks/head2/0/"
            }

            "walk/0" -> {
                return "tracks/head2/0/"
            }

            "walk/from_45" -> {
                return "tracks/head2/from_45/"
            }

            "walk/from_90" -> {
                return "tracks/head2/from_90/"
            }

            "walk/45" -> {
                return "tracks/head2/45/"
            }

            "walk/90" -> {
                return "tracks/head2/90/"
            }
        }
        return null
    }

    private fun getRandom(): Random = randomLazy.value

    /**
     * The progress is clamped to 0..1 and the square root of the eased value scales targetSpeed;
     * for example an eased value of 0.25 gives half of targetSpeed.
     */
    private fun getStartSpeed(t: Float): Float {
        val progress = t.coerceIn(0f, 1f)
        val eased = MathUtil.bezier(progress, getEaseStartSpeed(), 1f)
        return targetSpeed * eased.pow(0.5f)
    }

    /**
     * Computes targetSpeed * (1 - eased), so speed falls from full to zero as the eased value goes
     * from 0 to 1; with targetSpeed 2 and eased 0.25 the result is 1.5.
     */
    private fun getEndSpeed(t: Float): Float {
        val progress = t.coerceIn(0f, 1f)
        val eased = MathUtil.bezier(progress, getEaseEndFrom(), getEaseEndTo())
        val speed = targetSpeed
        return speed + (0f - speed) * eased
    }

    protected fun getVillageLandscape(): VillageLandscape {
        return getLandscape() as VillageLandscape
    }

    val villageArena: VillageArena
        get() = arena as VillageArena

    /**
     * Sets the default movement speeds and lets the playing animation decide direction. Because
     * enabled starts false, setEnabled(true) does pass its guard, but slotNames2 is still empty at
     * this point, so no slot alpha changes yet.
     */
    init {
        setTurnSpeed(50f)
        walkSpeed = 2.2f
        setRunSpeed(5f)

        setDirectionMode(SpineActor.DirectionMode.BY_ANIMATION)
        setAngleOffset(10f)

        setEnabled(true)
    }

    // Members the scripts (village.AnimationActions) use; no file gives their rule, so they take the plainest form.

    /** The compass angle the actor stands at (setStand); scripts turn it to its nearest axis. */
    var standAngle = 0
        private set

    fun setStand(angle: Int) {
        standAngle = angle
    }

    /** Sets the direction from the playing animation ([resetFacing]). */
    fun syncDirection() {
        resetFacing()
    }

    private var forceDirection = false

    /** Read through [isDirectionForced] (CommandGo). */
    fun setForceDirection(value: Boolean) {
        forceDirection = value
        isDirectionForced = value
    }

    /** Suffix of the leading leg's side ("_left"/"_right"), for the animation sets named by side. */
    val sideSuffix: String
        get() = "_" + DirectionUtil.getDirectionNameLower(rawDirection)

    /** Walk animations that have rotation animations; no file names any. */
    open val rotatableAnims: Set<String> = emptySet()

    val isCarrying: Boolean
        get() = carriedItem != null

    @JvmName("setSlotsEnabled") // not DisplayObject.isEnabled's setter (JVM name clash)
    fun setEnabled(value: Boolean) {
        // Returning on an unchanged value skips the walk over all slots in updateSlotAlphas.
        if (enabled == value) return
        enabled = value
        updateSlotAlphas()
    }

    /**
     * With the default timer of Int.MAX_VALUE the countdown in updateHeadTracking practically
     * never expires. Passing no target also clears any earlier headTarget.
     */
    fun setHeadVariation(type: HeadVariation, target: PhysicsActor? = null, timer: Int = Int.MAX_VALUE) {
        headVariation = type
        headTarget = target
        headCountdown = timer
    }

    override fun getTrackCount(): Int = defaultTrack2

    /**
     * "walk/start" follows the start curve; the named end animations and any "walk/..._end" follow
     * the end curve; every other name is left to the base class.
     */
    override fun getSpeedByAnimation(name: String, t: Float): Float {
        when (name) {
            "walk/start" -> return getStartSpeed(t)
            "walk/end", "walk/end_right", "walk/end_left" -> return getEndSpeed(t)
        }
        if (name.startsWith("walk/") && name.endsWith("_end")) {
            return getEndSpeed(t)
        }
        return super.getSpeedByAnimation(name, t)
    }

    /**
     * Without a track on 0 the actor faces mirrorAngle(1). Otherwise the facing depends on the
     * name of the body animation and on how far it is through its loop.
     */
    override fun resetFacing() {
        val s1 = this.trackNames[0]
        val track = this.trackEntries[0]
        if (track == null) {
            setActorDirection(mirrorAngle(getTrackCount()))
            return
        }

        // This is the fraction of the current loop; trackTime 1.5 with duration 2 gives 0.75.
        val f1 = track.trackTime / track.trackDuration % 1f

        var n = 2
        val diagonalWalk = s1.contains("_to_")
        val suffix = s1.substringAfterLast("_")
        // A walk counts as regular when its name is one of the names resolved for default, 0, 45,
        // 90, from_45 and from_90.
        val regularWalk =
            arrayOf(
                resolveAnimationName("default"),
                resolveAnimationName("0"),
                resolveAnimationName("45"),
                resolveAnimationName("90"),
                resolveAnimationName("from_45"),
                resolveAnimationName("from_90"),
            ).contains(s1)
        val inAnim = s1.endsWith("start")

        var facing = getTrackCount()
        // For a regular or diagonal walk, the middle of the loop (0.3 up to but not including 0.6)
        // faces 2 and the rest faces 1. A diagonal whose name ends in "_right" mirrors that value;
        // at 0.75 the facing is 1, mirrored for a "_right" diagonal.
        if (regularWalk || diagonalWalk) {
            val p1 = f1.toDouble()
            if (p1 < 0.3 || !(p1 < 0.6)) {
                n = 1
            }
            facing = if (diagonalWalk && suffix == "right") {
                DirectionUtil.mirrorDirection(n)
            } else {
                n
            }
        } else if (inAnim) {
            facing = 1
        }
        if (s1 == "home_out/default") {
            facing = 1
        }
        // A facing of 0 is replaced by 1 before mirrorAngle.
        setActorDirection(mirrorAngle(if (facing != 0) facing else 1))
    }

    /**
     * For a diagonal pose it first tries the rotation animation for z, then the one for the
     * opposite side, and plays the first that the skeleton has, with lambda running when the
     * rotation finishes. If neither exists, or the pose is not diagonal, the direction is mirrored
     * at once and lambda runs immediately.
     */
    fun flipDirection(z: Boolean, nextAnim: String, lambda: () -> Unit) {
        val script = getCurrentScript()
        if (isDiagonal()) {
            val t = script as ScriptHuman
            val fromName = t.getRotationAnim(trackNames[0], z)
            if (fromName != null && spineObject.state.hasAnimation(fromName)) {
                t.playRotation(fromName, nextAnim, z) { lambda() }
                return
            }
            val toName = t.getRotationAnim(trackNames[0], !z)
            if (toName != null && spineObject.state.hasAnimation(toName)) {
                t.playRotation(toName, nextAnim, !z) { lambda() }
                return
            }

            // A current track whose name ends in "90" flips without the warning; other diagonal
            // poses log it.
            if (!trackNames[0].endsWith("90")) {
                severe(
                    ("=== " + this.name + ": no way to flip from \"" + trackNames[0] + "\" to \"" + nextAnim
                            + "\". Animation can look weird"),
                )
            }
            // Assigning direction goes through the override below, so the carried item moves to
            // the slot of the new side.
            direction = DirectionUtil.mirrorDirection(direction)
            lambda()
            return
        }

        severe(
            ("=== " + this.name + ": no way to flip from \"" + trackNames[0] + "\" to \"" + nextAnim
                    + "\". Animation can look weird"),
        )
        direction = DirectionUtil.mirrorDirection(direction)
        lambda()
    }

    /**
     * Tries the bare name first and then the suffixes _left, _right, _start and _end, keeping the
     * first non-zero angle. An animation that truly faces 0 therefore goes through every try and
     * still returns 0.
     */
    override fun getAngleByAnimation(anim: String, t: Float, duration: Float): Int {
        var s1 = directionFromAnim(anim, "", t, duration)
        if (s1 == 0) {
            s1 = directionFromAnim(anim, "_left", t, duration)
        }
        if (s1 == 0) {
            s1 = directionFromAnim(anim, "_right", t, duration)
        }
        if (s1 == 0) {
            s1 = directionFromAnim(anim, "_start", t, duration)
        }
        if (s1 == 0) {
            s1 = directionFromAnim(anim, "_end", t, duration)
        }
        return s1
    }

    /**
     * Reads the angle from the last path segment of the name plus suffix s1. Positive angles are
     * one side and the "from_" names give the negative mirror. Transition names interpolate by t /
     * duration, and toInt truncates toward zero. The leading "/" in each pattern makes it match
     * the whole segment, so "walk/0_to_45" does not also match "/45".
     */
    private fun directionFromAnim(
        s: String,
        s1: String,
        t: Float,
        duration: Float,
    ): Int {
        if (s.endsWith("/45$s1") || s.endsWith("/diagonal_walk_45$s1")) {
            return 45
        }
        if (s.endsWith("/90$s1")) {
            return 90
        }
        if (s.endsWith("/from_45$s1") || s.endsWith("/diagonal_walk_from_45$s1")) {
            return -45
        }
        if (s.endsWith("/from_90$s1")) {
            return -90
        }

        // For example, t 0.5 of duration 2 on "0_to_45" gives (0.25 * 45).toInt() = 11.
        if (s.endsWith("/0_to_45$s1")) {
            return (t / duration * 45).toInt()
        }
        if (s.endsWith("/0_to_from_45$s1")) {
            val a1 = (t / duration * 45).toInt()
            return -a1
        }
        if (s.endsWith("/45_to_0$s1")) {
            return ((1 - t / duration) * 45).toInt()
        }
        if (s.endsWith("/from_45_to_0$s1")) {
            return -((1 - t / duration) * 45).toInt()
        }

        // For example, "0_to_90" at t 0.5 of duration 2 gives 22 after truncation.
        if (s.endsWith("/0_to_90$s1")) {
            return (t / duration * 90).toInt()
        }
        if (s.endsWith("/0_to_from_90$s1")) {
            val a1 = (t / duration * 90).toInt()
            return -a1
        }
        if (s.endsWith("/90_to_0$s1")) {
            return ((1 - t / duration) * 90).toInt()
        }
        if (s.endsWith("/from_90_to_0$s1")) {
            return -((1 - t / duration) * 90).toInt()
        }

        // These start at 45 (or -45) and add up to 45 more over the animation; at the midpoint
        // "45_to_90" gives 67.
        if (s.endsWith("/45_to_90$s1")) {
            val a1 = (t / duration * 45).toInt()
            return a1 + 45
        }
        if (s.endsWith("/from_45_to_from_90$s1")) {
            val a1 = (t / duration * 45).toInt()
            return -45 - a1
        }

        if (s.endsWith("/90_to_45$s1")) {
            return 90 - (t / duration * 45).toInt()
        }

        if (s.endsWith("/from_90_to_from_45$s1")) {
            return (t / duration * 45).toInt() - 90
        }

        // The angle peaks halfway through: at t / duration 0.5 it is 90, and at either end it is
        // 90 - 0.5 * 2 * 45 = 45.
        if (s.endsWith("/45_to_flip_45$s1")) {
            return (90 - abs(t / duration - 0.5f) * 2 * 45).toInt()
        }
        if (s.endsWith("/from_45_to_flip_from_45$s1")) {
            return -(90 - abs(t / duration - 0.5f) * 2 * 45).toInt()
        }

        if (s.endsWith("/90_to_flip_45$s1")) {
            return 90 - (t / duration * 45).toInt()
        }

        if (s.endsWith("/from_90_to_flip_from_45$s1")) {
            return (t / duration * 45).toInt() - 90
        }

        return 0
    }

    /**
     * An unchanged name returns early, so the skeleton is not reloaded. A null name loads
     * "grandpa.skel" but keeps null as skeletonName, so the facing comes from
     * variationByName[null] or defaults to 1.
     */
    fun setSkeleton(s: String?) {
        if (skeletonName == s) return
        skeletonName = s
        spineObject.setSkeleton((s ?: "grandpa") + ".skel")
        val v = variationByName[s]
        setFacing(v ?: 1)
        updateAnimFlags()
    }

    /** Wears skin [name] (SpineActor's skinName). */
    private fun applySkinName(name: String?) {
        skinName = name
    }

    private fun refreshSkin() {
        updateSkin()
        onSkinRefreshed()
    }

    protected open fun onSkinRefreshed() {}

    /**
     * In mini display mode altSkinName replaces the override only when it is set and overrideSkin
     * is one of skinNames; in every other case overrideSkin is worn, null included.
     */
    private fun updateSkin() {
        applySkinName(
            when {
                getContext().appearance.display.mode.isMini() && altSkinName != null && skinNames.contains(overrideSkin) -> altSkinName
                else -> overrideSkin
            },
        )
    }

    /**
     * After the base skin is applied, slot alphas are set again from enabled, and the step sounds
     * for the season ("winter" gives snow, any other season gives grass) are loaded ahead of
     * playStepSound.
     */
    override fun applySkin() {
        super.applySkin()
        updateSlotAlphas()

        val names =
            if (getContext().season.id == "winter") {
                SNOW_STEP_SOUNDS
            } else {
                GRASS_STEP_SOUNDS
            }
        for (n in names) {
            villageArena.soundManager.loadSound("$n.ogg")
        }
    }

    private fun updateSlotAlphas() {
        for (s in slotNames2) {
            spineObject.setSlotAlpha(s, if (enabled) 1f else 0f)
        }
    }

    /**
     * The same name returns early, so updateSkin runs only on a real change.
     */
    fun setSkinOverride(name: String?) {
        if (overrideSkin == name) return
        overrideSkin = name
        updateSkin()
    }

    /** Wears [name] over the actor's own skin, as [setSkinOverride]. */
    fun useSkinOverride(name: String?) = setSkinOverride(name)

    /** Back to the actor's own skin. */
    fun resetSkin() = setSkinOverride(null)

    override fun doExited() {
        release()
    }

    /**
     * Resets the skeleton to null, which falls back to "grandpa.skel" unless it is already null,
     * and clears the skin override.
     */
    override fun release() {
        super.release()
        setSkeleton(null)
        setSkinOverride(null)
    }

    /**
     * The refresh brings the skin in line with the appearance that exists at the moment the actor
     * joins the stage; later changes arrive through skinChangeListener.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        getContext().appearance.onChange.add(skinChangeListener)
        refreshSkin()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        getContext().appearance.onChange.remove(skinChangeListener)
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            // The carried item's slot depends on direction (see attachCarryItem), so a real change
            // removes every carry slot and attaches the item again; an unchanged value does
            // nothing.
            if (super.direction == value) return
            super.direction = value
            removeCarriedSlots()
            updateCarryAttachment()
        }

    /**
     * The first animation is the idle pose that matches the current track's angle, or "idle/0"
     * when nothing plays yet.
     */
    override fun onReady() {
        super.onReady()
        playAnimation(idleAnimName())
    }

    /**
     * Buckets the track angle: 60 or more gives 90, 20..59 gives 45, -20..19 gives 0, -60..-21
     * gives from_45, and below that from_90. An angle of 30, for example, gives "idle/45".
     */
    fun idleAnimName(): String {
        val currentTrack = spineObject.state.getCurrent(0) ?: return "idle/0"
        val angle = getAngleByTrack(currentTrack)
        if (angle >= 60) return "idle/90"
        if (angle >= 20) return "idle/45"
        if (angle >= -20) return "idle/0"
        if (angle >= -60) return "idle/from_45"
        return "idle/from_90"
    }

    /**
     * Local hours 22 through 6 count as night; 6 and 22 are night, while 7 and 21 are not.
     */
    fun isNightTime(): Boolean {
        val hour = TimeUtils.getHour(getContext().moment.localTime)
        return hour < 7 || hour >= 22
    }

    /**
     * Runs only for track 0 and only while a ScriptHuman script is current. It wires step sounds
     * and the hand track to the new body animation and restarts head motion when the body's base
     * animation changes.
     */
    override fun onTrackStarted(
        index: Int,
        data: AnimationData,
        entry: SpineTrackEntry?,
    ) {
        val t = getCurrentScript() as? ScriptHuman ?: return

        val trackName = trackNames[index]

        val track = trackEntries[0]
        if (index != 0) return

        // Kept so the hand listener below, which takes the entry's only listener, passes the steps on.
        var stepListener: ((SpineAnimationState, Int, SpineTrackEntry, String) -> Unit)? = null
        // Step events (type 5) are hooked only for animations under currentBaseAnimation:
        // "step_left" gives 1, "step" gives 0 and "step_right" gives 2.
        if (track != null && data.name.startsWith(currentBaseAnimation)) {
            stepListener = { _, type, _, eventName ->
                if (type == 5) {
                    when (eventName) {
                        "step_left" -> playStepSound(1)
                        "step" -> playStepSound(0)
                        "step_right" -> playStepSound(2)
                    }
                }
            }
            track.setListener(stepListener)
        }

        // A looping animation gets a listener that forwards to stepListener and replays the hand
        // animation on track 1 at each type 0 event. A one-shot animation starts the hand
        // animation at once, not queued. Without a hand track, track 1 fades out over 0.2.
        val handName = t.getHandTrack(data.name)
        if (track != null && handName != "") {
            if (data.isLoop) {
                track.setListener { state, type, entry, eventName ->
                    stepListener?.invoke(state, type, entry, eventName)
                    if (type == 0) {
                        t.actions.play(1, data.copy(name = handName, timeScale = Float.NaN, isAdditive = false))
                    }
                }
            } else {
                t.actions.play(1, data.copy(name = handName, queue = false, timeScale = Float.NaN, isAdditive = false))
            }
        } else {
            t.actions.fadeOut(1, 0.2f)
        }

        // Without a body track, or for an animation that is not allowed to walk, both head tracks
        // (3 and 4) fade out and head motion does not restart.
        if (track == null || !t.isWalkAnimAllowed(data.name)) {
            t.actions.fadeOut(3, 0.08f)
            t.actions.fadeOut(4, 0.08f)
            return
        }

        val name1 = t.trackBaseName(trackName)
        val name2 = t.trackBaseName(data.name)
        // Head motion restarts when track 3 is empty or when the old and new base names are both
        // known and differ; TARGET and NONE start nothing here.
        if (trackNames[3].isEmpty() || name1 != null && name2 != null && name2 != name1) {
            when (headVariation) {
                HeadVariation.RANDOM_FORWARD -> playRandomForward()
                HeadVariation.RANDOM -> playHeadAnimation(true)
                HeadVariation.TARGET, HeadVariation.NONE -> {}
            }
        }
    }

    /**
     * dir is taken from the actor's point of view, so it is mirrored unless direction is 1. Carry
     * type 3 uses "center_obj", type 4 uses the hand slot and bone from setHandSlotAndBone
     * (checkNotNull throws if they were never set), and any other type uses "object_l" when the
     * side is 1 and "object_r" when it is not.
     */
    private fun attachCarryItem(
        dir: Int,
        carryType: Int,
        name: String,
        actor: PhysicsActor? = null,
        restX: Float = 1f,
        restY: Float = 1f,
        pivot: Vec2 = Vec2(0f),
        startOffset: Vec2 = Vec2(0f),
        itemOffsetZ: Float = 0f,
        itemAngle: Float = 0f,
    ) {
        var d = dir
        if (direction != 1) {
            d = DirectionUtil.mirrorDirection(dir)
        }

        val slot: String = checkNotNull(
            when (carryType) {
                3 -> "center_obj"
                4 -> handSlot
                else -> if (d == 1) "object_l" else "object_r"
            },
        )

        val bone: String = checkNotNull(
            when (carryType) {
                3 -> "center_obj"
                4 -> handBone
                else -> if (d == 1) "object_l" else "object_r"
            },
        )

        // Carry types 3 and 4 keep the item angle, the others turn it by 90 degrees
        val angle = itemAngle + if (carryType == 3 || carryType == 4) 0f else 90f

        // Rotates the pivot by the angle in degrees (0.017453292 is pi / 180); a pivot of (10, 0)
        // at angle 90 becomes about (0, 10).
        val co = pivot.copy()
        val radians = (0.017453292f * angle).toDouble()
        val sinA = sin(radians).toFloat()
        val cosA = cos(radians).toFloat()
        val px = co.components[0]
        val py = co.components[1]
        co.components[0] = px * cosA - py * sinA
        co.components[1] = px * sinA + py * cosA

        if (MpLogger.rd && isDebugTracks) {
            p(
                "===" + this.name + ".attachItemToHand(slot=" + slot + " bone=" + bone + " item=" + name
                        + " angle=" + angle + ")",
            )
        }
        // A given actor must be a SpineActor and is attached itself; otherwise the item is
        // attached by name.
        if (actor != null) {
            check(actor is SpineActor)
            attachToSlot(
                slot,
                bone,
                restX,
                restY,
                angle,
                startOffset.components[0],
                startOffset.components[1],
                co.components[0],
                co.components[1],
                itemOffsetZ,
                true,
                actor,
            )
            return
        }
        attachNamedActor(
            slot,
            bone,
            restX,
            restY,
            angle,
            startOffset.components[0],
            startOffset.components[1],
            co.components[0],
            co.components[1],
            itemOffsetZ,
            true,
            name,
        )
    }

    /**
     * Measures how many screen units dist covers along world x and along world z at the actor's
     * position, steps that far on screen along direction d, and returns the world offset of that
     * screen point from the actor.
     */
    fun getItemOffset(d: Int, dist: Float): Vec2 {
        val projector = getLandscape().getProjector()
        val vec = CompassHelper.getDirectionVector(d)
        val p1 = projector.toScreenPoint(getWorldPositionXZ())
        val dx = projector.toScreenPoint(getWorldPositionXZ().plus(Vec2(dist, 0f))).components[0] - p1.components[0]
        val dy = projector.toScreenPoint(getWorldPositionXZ().plus(Vec2(0f, dist))).components[1] - p1.components[1]
        // Diagonal directions use the z measure for the horizontal step as well; the vertical step
        // always uses the z measure.
        val delta = if (CompassHelper.isDiagonal(d)) dy else dx

        val p4 = Vec2(p1.components[0] + abs(delta) * vec.components[0], p1.components[1] + abs(dy) * vec.components[1])
        return projector.toWorldPoint(p4).minus(getWorldPositionXZ())
    }

    /**
     * Reattaches only by name with the stored pivot and angle; an actor, rest scales, start offset
     * and z offset given to addCarryItem are not kept for this.
     */
    fun updateCarryAttachment() {
        val ci = carriedItem ?: return
        attachCarryItem(
            carryDirection,
            ci.carryType,
            ci.name,
            pivot = ci.pivot,
            itemAngle = ci.angle,
        )
    }

    fun removeCarriedSlots() {
        val ci = carriedItem ?: return
        removeItemSlots(ci.name)
    }

    /**
     * Mirrors direction (which also moves the carried item), sets track 0's frame for the new
     * side, and replaces track 1 with the hand track for the same last name segment plus
     * getCarryAnimSuffix. Track 0 must be playing, or checkNotNull throws.
     */
    fun flipHandAnim() {
        direction = DirectionUtil.mirrorDirection(direction)

        val currentTrack = checkNotNull(spineObject.state.getCurrent(0))
        currentTrack.setFrame(getFrameForTrack(currentTrack, rawDirection))

        val animationName = checkNotNull(currentTrack.animationName)
        val baseTrackName = animationName.substringAfterLast("/")

        spineObject.state.clearTrack(1)
        // For a body animation "walk/45" with nothing carried, this plays
        // "tracks/hand/45/default".
        val track = playTrack(1, "tracks/hand/$baseTrackName/${getCarryAnimSuffix()}")
        track.setFrame(getFrameForTrack(track, rawDirection))
    }

    fun setHandSlotAndBone(slotName: String, boneName: String) {
        handSlot = slotName
        handBone = boneName
    }

    /**
     * The actor starts hidden at exit 2, facing 2.
     */
    fun placeAtEntrance() {
        setWorldPositionXZ(villageArena.exits.getExit(2).position)
        direction = 2
        isVisible = false
    }

    /**
     * When the script has a goTarget, a GoTargetGrandpaTask to that target, with the script's
     * flags, is run instead of the script; in either case script gets this actor first.
     */
    fun goThenRun(script: ScriptArenaActor, callback: ((Any?) -> Unit)? = null) {
        script.setActor(this)
        val goTarget = script.goTarget
        var s: ScriptArenaActor = script
        if (goTarget != null) {
            val goScript: ScriptArenaActor = GoTargetGrandpaTask(goTarget)
            goScript.flags = script.flags
            s = goScript
        }
        runScript(s, callback)
    }

    /**
     * Every carry slot is emptied, not only the one in use, so a later attach never finds a stale
     * item on the other side; the attached actor entry goes by name.
     */
    private fun removeItemSlots(s: String) {
        val slot = handSlot
        if (slot != null) {
            spineObject.removeSkeletonFromSlot(slot)
        }
        spineObject.removeSkeletonFromSlot("object_l")
        spineObject.removeSkeletonFromSlot("object_r")
        spineObject.removeSkeletonFromSlot("center_obj")
        attachedActors.remove(s)
    }

    /**
     * The item is recorded before it is attached so that the direction setter and
     * updateCarryAttachment can reattach it after a flip.
     */
    fun addCarryItem(
        dir: Int,
        carryType: Int,
        itemName: String,
        actor: PhysicsActor?,
        restX: Float,
        restY: Float,
        pivot: Vec2 = Vec2(0f),
        startOffset: Vec2 = Vec2(0f),
        itemOffsetZ: Float = 0f,
        itemAngle: Float = 0f,
    ) {
        carryDirection = dir
        carriedItem = CarriedItem(itemName, carryType, Vec2(pivot), itemAngle)
        attachCarryItem(
            dir,
            carryType,
            itemName,
            actor,
            restX,
            restY,
            pivot,
            startOffset,
            itemOffsetZ,
            itemAngle,
        )
    }

    /**
     * The slots are always emptied, but the record and carryDirection are cleared only when
     * itemName names the recorded item.
     */
    fun removeCarriedItem(itemName: String) {
        removeItemSlots(itemName)
        if (carriedItem?.name == itemName) {
            carriedItem = null
            carryDirection = 0
        }
    }

    /** Puts down whatever the actor carries (the shaman's drum before he takes it up again). */
    fun clearCarriedItem() {
        carriedItem?.let { removeCarriedItem(it.name) }
    }

    /**
     * Counts as carrying when either an item is recorded or carryDirection is non-zero.
     */
    fun hasCarriedItem(): Boolean = carriedItem != null || carryDirection != 0

    /**
     * Without an item the suffix is "default". Type 3 gives "hand_carry" with no side, type 1
     * gives "hand_carry_<side>", type 2 gives "hand_lowered_<side>", and any other type throws.
     * The side is carryDirection, mirrored unless direction is 1.
     */
    fun getCarryAnimSuffix(): String {
        if (!hasCarriedItem()) {
            return "default"
        }
        val item = checkNotNull(carriedItem)
        val carryType = item.carryType
        val prefix =
            when (carryType) {
                3 -> return "hand_carry"
                1 -> "hand_carry"
                2 -> "hand_lowered"
                else -> throw IllegalStateException("carry type=$carryType is unexpected")
            }
        val d = if (direction == 1) carryDirection else DirectionUtil.mirrorDirection(carryDirection)
        return prefix + "_" + DirectionUtil.getDirectionNameLower(d)
    }

    /**
     * Angles not listed, such as 180, fall back to "0".
     */
    fun getHeadDirectionName(): String {
        return when (trackAngle) {
            0 -> "0"
            45, 135 -> "45"
            90 -> "90"
            225, 315 -> "from_45"
            270 -> "from_90"
            else -> "0"
        }
    }

    /**
     * Projects a point 100 screen units along the track angle from the screen position (x, y) back
     * to the ground and returns the unit vector from the actor to it.
     */
    override fun getFacingVector(): Vec2 {
        val projector = getLandscape().getProjector()
        val angle = trackAngle
        val direction = CompassHelper.getDirectionVector(angle)
        val start = projector.toWorldPoint(Vec2(x, y).plus(direction.scale(100f)))
        return start.minus(getWorldPositionXZ()).normalized()
    }

    /**
     * The countdown runs down even while a target is being tracked; when it expires,
     * setHeadVariation(RANDOM) also clears headTarget, so tracking stops in the same call.
     */
    fun updateHeadTracking(dt: Int) {
        val t = getCurrentScript() as? ScriptHuman ?: return

        headCountdown -= dt
        if (headCountdown <= 0) {
            setHeadVariation(HeadVariation.RANDOM)
            playHeadAnimation(true)
        }

        val headTargetActor = headTarget
        if (headTargetActor != null) {
            val s = headTrackPath(trackNames[0]) ?: "tracks/head2/0/"
            val angle = getAngleByName(trackNames[0]).toInt()
            // A body angle of 0 is treated as 30 for the head computation.
            val angle1 = if (abs(angle) < 0.000001f) 30 else angle

            // The head anchor sits 50 units above the actor's offset position in image space; the
            // direction to the target is measured from there.
            val headAnchor = t.toImageSpace(t.getOffsetPosition().plus(Vec2(0f, 50f)))
            val direction = t.toImageSpace(Vec2(headTargetActor.worldX, headTargetActor.worldZ))
                .minus(headAnchor)
                .normalized()

            // The x component is multiplied by the sign of direction, so the same turn works for
            // both sides.
            direction.components[0] = direction.components[0] * DirectionUtil.getSignOf(this.direction)
            // The target's angle in degrees minus the body angle, in steps of 45, clamped to
            // -1..1. A target at 75 degrees with a body at 45 gives about 0.67: "head_left" at
            // alpha 0.67. Negative values pick "head_right" at alpha |trackT|.
            val angleToPoint = (atan2(direction.components[1], direction.components[0]) * 57.29578f - angle1) / 45f
            val trackT = min(max(angleToPoint, -1f), 1f)

            val i = if (trackT > 0) 0 else 1
            val trackName = s + arrayOf("head_left", "head_right")[i]
            // The head track is replaced only when the side changes; otherwise only its alpha is
            // updated.
            if (trackNames[4] != trackName) {
                t.actions.play(
                    4,
                    AnimationData(
                        name = trackName,
                        isLoop = false,
                        queue = false,
                        reverse = false,
                        mix = 0f,
                        timeScale = Float.NaN,
                        isAdditive = false,
                    ),
                )
            }

            val headTrack = trackEntries[4]
            if (headTrack != null) {
                headTrack.setAlpha(abs(trackT))
            }
        }
    }

    /**
     * Uses the base animation's head folder for the current direction when there is one, and
     * otherwise the path from headTrackPath; it then picks left or right at random. On completion
     * it calls itself with immediate false, so head motion keeps queuing for as long as the script
     * runs.
     */
    private fun playHeadAnimation(immediate: Boolean) {
        val t = getCurrentScript() as? ScriptHuman ?: return
        if (!t.isRunning) return
        val headTrackName =
            baseAnimation.takeIf { it.isNotEmpty() }?.let { it + "/tracks/head/" + getHeadDirectionName() + "/" }
                ?: headTrackPath(trackNames[0])
                ?: "tracks/head2/0/"
        val headAnimName = headTrackName + listOf("head_left", "head_right").random(Random.Default)

        if (spineObject.state.hasAnimation(headAnimName)) {
            val name = trackNames[3].substringAfterLast('/')
            // An empty animation is queued first so the old head animation fades out over headFade
            // before the new one.
            spineObject.state.addEmptyAnimation(3, headFade, t.getMixTime(name))
            val track1 =
                t.actions.play(
                    3,
                    AnimationData(
                        name = headAnimName,
                        isLoop = false,
                        queue = !immediate,
                        reverse = false,
                        mix = t.getMixTime("head"),
                        timeScale = Float.NaN,
                        isAdditive = false,
                    ),
                ) ?: return
            track1.runOnComplete { playHeadAnimation(false) }
        } else {
            // A missing animation is logged unless the default "tracks/head2/0/" path was used;
            // track 3 then fades out.
            if (headTrackName != "tracks/head2/0/" && !spineObject.state.hasAnimation(headAnimName)) {
                severe("=== " + this.name + ": Head animation not found: " + headAnimName)
            }
            t.actions.fadeOut(3, 0.08f)
        }
        // The target-tracking track 4 fades out in every case, since random head motion and
        // tracking do not share the head.
        t.actions.fadeOut(4, 0.08f)
    }

    /**
     * Half of w times the animation's duration at script speed times planeScaleX; INERTIA adds
     * 35%. With w 2, duration 1.5 and scale 1 this is 1.5, or 2.025 with inertia. A duration near
     * zero throws.
     */
    protected fun getInertiaDistance(animName: String, w: Float, planeScaleX: Float): Float {
        val t = getCurrentScript() as? ScriptHuman ?: return 0f
        val a = w * 0.5f
        val duration = spineObject.state.getAnimationDuration(animName) * t.getAnimationSpeed(0, animName)
        check(duration > 0.000001f) {
            "probably animation $animName not found, skeleton=" + spineObject.getStringHash() + ", loaded=" + spineObject.isLoaded
        }
        val d = a * duration * planeScaleX
        return when (t.scriptCommands.inertiaMode) {
            SpineActor.InertiaMode.INERTIA -> d * 1.35f
            SpineActor.InertiaMode.NO_INERTIA -> d
        }
    }

    /**
     * Queues moves on track 3 that first bring the head back to forward from its current pose,
     * then go to a randomly chosen one of names[0], names[2] and names[3]. Moves to or from
     * names[3] always pass through names[2]. If track 3 holds none of these names, nothing is
     * queued to return first.
     */
    private fun playRandomForward() {
        val t = getCurrentScript() as? ScriptHuman
        if (t == null || !t.isRunning) return
        // names[1] is the forward pose; the random pick never chooses it.
        val fwd = HeadTracks.names[1]
        val headTrack2 =
            when (getRandom().nextInt(3)) {
                0 -> HeadTracks.names[0]
                1 -> HeadTracks.names[2]
                else -> HeadTracks.names[3]
            }
        val headTrackName = trackNames[3]
        if (headTrackName == HeadTracks.names[0]) {
            t.actions.play(
                3,
                AnimationData(
                    name = fwd,
                    isLoop = false,
                    queue = true,
                    reverse = false,
                    mix = t.getMixTime(headTrackName),
                    timeScale = Float.NaN,
                    isAdditive = false,
                ),
            )
        } else if (headTrackName == HeadTracks.names[2]) {
            t.actions.play(
                3,
                AnimationData(
                    name = headTrackName,
                    isLoop = false,
                    queue = true,
                    reverse = true,
                    mix = t.getMixTime(headTrackName),
                    timeScale = Float.NaN,
                    isAdditive = false,
                ),
            )
            t.actions.play(
                3,
                AnimationData(
                    name = fwd,
                    isLoop = false,
                    queue = true,
                    reverse = false,
                    mix = 0f,
                    timeScale = Float.NaN,
                    isAdditive = false,
                ),
            )
        } else if (headTrackName == HeadTracks.names[3]) {
            t.actions.play(
                3,
                AnimationData(
                    name = headTrackName,
                    isLoop = false,
                    queue = true,
                    reverse = true,
                    mix = t.getMixTime(headTrackName),
                    timeScale = Float.NaN,
                    isAdditive = false,
                ),
            )
            t.actions.play(
                3,
                AnimationData(
                    name = HeadTracks.names[2],
                    isLoop = false,
                    queue = true,
                    reverse = true,
                    mix = 0f,
                    timeScale = Float.NaN,
                    isAdditive = false,
                ),
            )
            t.actions.play(
                3,
                AnimationData(
                    name = fwd,
                    isLoop = false,
                    queue = true,
                    reverse = false,
                    mix = 0f,
                    timeScale = Float.NaN,
                    isAdditive = false,
                ),
            )
        }
        // Every pick leads to a play call; the check below throws only if no track comes back from
        // the last call. Completion of that track starts the next cycle.
        val lastTrack =
            if (headTrack2 == HeadTracks.names[0] || headTrack2 == HeadTracks.names[2]) {
                t.actions.play(
                    3,
                    AnimationData(
                        name = headTrack2,
                        isLoop = false,
                        queue = true,
                        reverse = false,
                        mix = t.getMixTime(fwd),
                        timeScale = Float.NaN,
                        isAdditive = false,
                    ),
                )
            } else if (headTrack2 == HeadTracks.names[3]) {
                t.actions.play(
                    3,
                    AnimationData(
                        name = HeadTracks.names[2],
                        isLoop = false,
                        queue = true,
                        reverse = false,
                        mix = t.getMixTime(fwd),
                        timeScale = Float.NaN,
                        isAdditive = false,
                    ),
                )
                t.actions.play(
                    3,
                    AnimationData(
                        name = headTrack2,
                        isLoop = false,
                        queue = true,
                        reverse = false,
                        mix = 0f,
                        timeScale = Float.NaN,
                        isAdditive = false,
                    ),
                )
            } else {
                null
            }
        checkNotNull(lastTrack) { "track is null, name2=" + headTrack2 }
        lastTrack.runOnComplete { playRandomForward() }
        t.actions.fadeOut(4, 0.08f)
    }

    /**
     * Listeners on events get the step index (0, 1 or 2) even when no ScriptHuman script runs; the
     * sound is handled only when the script's actor has a sound player.
     */
    private fun playStepSound(index: Int) {
        events.dispatch(index)

        val script = getCurrentScript() as? ScriptHuman ?: return
        val soundPlayer = script.actor.sound ?: return

        val sounds =
            if (getContext().season.id == "winter") {
                SNOW_STEP_SOUNDS
            } else {
                GRASS_STEP_SOUNDS
            }

        // One of the season's step names, chosen at random, is passed to loadSound with ".ogg"
        // appended.
        soundPlayer.loadSound(RandomUtil.pickRequired(sounds) + ".ogg")
    }

    /**
     * What updateCarryAttachment needs to attach the item again after a direction change.
     */
    class CarriedItem(
        val name: String,
        val carryType: Int,
        val pivot: Vec2,
        val angle: Float,
    )

    companion object {
        private val defaultDistances: Array<Float> = arrayOf(50f, 50f, 50f, 50f, 50f, 50f, 50f, 50f)
        /**
         * Seven grass names and four snow names are built from these prefixes by NameHasher.
         */
        private val GRASS_STEP_SOUNDS: Array<String> =
            NumberedNames.names("village/grass_step_", 7, 1)
        private val SNOW_STEP_SOUNDS: Array<String> =
            NumberedNames.names("village/snow_step_", 4, 1)
    }

    /**
     * onTrackStarted uses RANDOM_FORWARD for playRandomForward and RANDOM for playHeadAnimation;
     * TARGET and NONE start nothing there, and updateHeadTracking acts on headTarget whatever the
     * value.
     */
    enum class HeadVariation {
        NONE,
        RANDOM,
        RANDOM_FORWARD,
        TARGET,
    }

    // the walk commands' hooks (MoveAction, MoveAction2, CommandGo)
    /** A village actor turns with its flip animations ([flipDirection]) before walking the other way. */
    override val canTurn: Boolean
        get() = true

    /** The walk animation of the way the actor faces ("0", "45", ... under its gait), as [getHeadDirectionName] names it. */
    override val walkAnimationName: String
        get() = getHeadDirectionName()

    // the mushroom walk's steps (GrandpaMushrooms)
    /** The compass angle the actor's body track faces. */
    val angle: Int
        get() = trackAngle

    /** [angle]'s name, for the walk's log. */
    val currentAngleText: String
        get() = CompassHelper.getDirectionName(trackAngle)

    /**
     * The ground step (x, z) of [distance] along compass angle [angle] as the picture shows it: the
     * screen direction of the angle taken back to the ground from where the actor stands.
     */
    fun deltaForAngle(angle: Int, distance: Float): Vec2 {
        // Steps 100 screen units along the angle from the actor's screen point, projects that
        // point back to the ground, and scales the unit direction from the actor to it by
        // distance.
        val projector = getLandscape().getProjector()
        val screen = projector.toScreenPoint(getWorldPositionXZ())
        val ahead = projector.toWorldPoint(screen.plus(CompassHelper.getDirectionVector(angle).scale(100f)))
        return ahead.minus(getWorldPositionXZ()).normalizedOrZero().scale(distance)
    }
}

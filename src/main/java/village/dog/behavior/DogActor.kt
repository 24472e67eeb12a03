/*
 * Configures the dog's skeleton, scale and run/walk transitions once in its constructor, then
 * keeps secondary Spine tracks in step with the base animation: track 1 carries the tail and track
 * 2 the head. Each time track 0 starts, onTrackStarted picks tail and head clips from calm,
 * stickAmount and the track-0 name, and hands walking and running to applyTrackListener or
 * applyHeadTrack. Those two play a head clip only when the current move action leaves enough time
 * for it. getAnimationAngle and getAnimationRate build per-phase values from walkSpeed and
 * getRunSpeed. The bone record is written to the landscape info as JSON and read back in onStart.
 */
package village.dog.behavior

import app.animation.AnimationData
import app.animation.LegPair
import app.arena.Arena
import app.arena.ArenaActor
import app.arena.InputResult
import app.arena.ScriptArenaActor
import app.scene.walk.VillageLevel
import app.geometry.BezierMath
import app.geometry.Vec2
import app.physics2.Command
import animal.Animal
import animal.CatPose
import actor.actions.MoveAction
import village.sprite.ActorSettings
import village.sprite.AnimationSpec
import util.json.JsonUtils
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import yo.lib.mp.model.landscape.LandscapeInfo
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import app.cache.NameHasher as NumberedNames
import app.color.ColorVectors
import kotlin.math.pow
import kotlin.random.Random

typealias Dog = DogActor

class DogActor(arena: Arena) : Animal(arena) {
    /**
     * Holds an x value and a level id; toJson writes them under "x" and "level", the same keys
     * onLandscapeReady reads back.
     */
    class BoneData(private val posX: Float, val levelId: VillageLevel.VillageLevelId) {
        fun toJson(): JsonObject {
            // A LinkedHashMap keeps insertion order, so "x" always comes before "level" in the
            // JSON.
            val map = LinkedHashMap<String, JsonElement>()
            JsonUtils.setFloat(map, "x", posX)
            JsonUtils.setString(map, "level", levelId.key)
            return JsonObject(map)
        }
    }

    /**
     * Picks the "mouth" slot attachment in onStart: bone_1 for BONE, sosiska for SAUSAGE, an empty
     * name for NONE.
     */
    enum class MouthType {
        NONE, BONE, SAUSAGE
    }

    companion object {
        val digTracks: Array<String> = NumberedNames.names("village/dog_dig_", 6, 1)
        val digWinterTracks: Array<String> = NumberedNames.names("village/dog_dig_winter_", 6, 1)
        val sitTracks: Array<String> = NumberedNames.names("sit/idle_", 5, 1)
        val lieTracks: Array<String> = NumberedNames.names("lie/on_paws/idle_", 4, 1)
        /**
         * Head clips for track 2 that applyTrackListener picks at random when the dog is neither
         * holding a stick nor calm.
         */
        private val walkTracks = arrayOf(
            "walk/tracks/11_track",
            "walk/tracks/12_track",
            "walk/tracks/21_track",
            "walk/tracks/22_track",
            "walk/tracks/31_track",
            "walk/tracks/32_track",
            "walk/tracks/41_track",
            "walk/tracks/42_track",
            "walk/tracks/51_track",
            "walk/tracks/61_track",
            "walk/tracks/62_track",
            "walk/tracks/71_track",
            "walk/tracks/72_track",
            "walk/tracks/81_track",
            "walk/tracks/82_track",
            "walk/tracks/83_track",
            "walk/tracks/91_track",
            "walk/tracks/92_track",
            "walk/tracks/93_track"
        )
        /**
         * Calm head clips shared by applyHeadTrack and applyTrackListener; onTrackStarted lists
         * the same three names inline.
         */
        private val headTracks = arrayOf("idle/tracks/head_2", "idle/tracks/head_barks", "idle/tracks/head_breath")
    }

    /**
     * Written only through setBoneData, which copies every change into the landscape "bone"
     * attribute.
     */
    var bones: BoneData? = null
        private set

    var lastTime = 0L

    /**
     * When true, the tail is always tail_happy and head clips come from headTracks.
     */
    private var calm = false

    /**
     * Every head-clip choice compares this with 0.5; any value above it forces
     * idle/tracks/head_stick.
     */
    private var stickAmount = 0f

    private var groundType = "dirt/summer"

    /**
     * When false, applyHeadTrack fades track 2 out instead of playing a clip, and
     * applyTrackListener plays nothing on track 2.
     */
    private var headEnabled = true

    /**
     * Read only in onStart, so a change takes effect at the next start; reset returns it to NONE.
     */
    var mouth: MouthType = MouthType.NONE
    private var active3 = true

    /**
     * Cached so that setMouthVisible writes the slot alpha only on a real change; it starts true,
     * so the setMouthVisible(true) call in onStart writes nothing the first time.
     */
    private var mouthVisible = true

    val effects = CatPoseEffects(villageArena)

    /**
     * Extra animation names that prepareAnimations preloads after the parent's own.
     */
    var extraAnims: Array<String> = arrayOf()

    init {
        boundsAnimation = "walk/default"
        name = "dog"
        assetName = "dog"
        atlasName = "dog"
        extraAtlases = arrayOf("dog.skel")
        setFacing(2)
        scale = 0.09374999f
        setLocked(true)
        stepSize = 100f
        walkSpeed = 100f // shown nowhere: as the cat's (README, "Where the code shows no rule")
        run {
            val settings = ActorSettings()
            settings.label = "run"
            settings.scale = 6.7f
            // Anchor values are multiplied by getScreenScale, so they follow the current screen
            // scale.
            settings.leftAnchor = LegPair(getScreenScale() * 1362.4f)
            settings.rightAnchor = LegPair(getScreenScale() * 2449f)
            settings.visible = false

            setActiveAnimation(settings)
            // Keys are (current gait, next gait) pairs: going from run to walk uses the value
            // scaled from 2958.4 and the clip run/to_walk, and walk to run uses 1344.8 and
            // run/from_walk.
            setAnimationMap(
                mapOf(
                    Pair("run", "walk") to AnimationSpec(
                        getScreenScale() * 2958.4f,
                        "run/to_walk"
                    ),
                    Pair("walk", "run") to AnimationSpec(getScreenScale() * 1344.8f, "run/from_walk")
                )
            )
        }
        paused = true
    }

    fun setHeadEnabled(value: Boolean) {
        headEnabled = value
    }

    fun setMouthVisible(value: Boolean) {
        // Returns early when nothing changes, so repeated calls do not touch the skeleton.
        if (mouthVisible == value) return
        mouthVisible = value
        // Visibility is set through the slot alpha, 1 for shown and 0 for hidden.
        spineObject.setSlotAlpha("mouth", if (value) 1f else 0f)
    }

    fun setBoneData(data: BoneData?) {
        // BoneData is a plain class, so == compares references; a new object with the same x and
        // level still replaces the old one and rewrites the attribute.
        if (bones == data) return
        bones = data
        // A null data writes a null JSON value under "bone".
        getLandscapeInfo().setAttribute("bone", data?.toJson())
    }

    fun scheduleDogScript() {
        onNextAnimation {
            val dogScript = DogScript()
            // prepare runs before runScript hands the script over.
            dogScript.prepare()
            runScript(dogScript)
        }
    }

    private fun updateGround() {
        val skeleton = spineObject.skeleton
        val winter = getContext().season.id == "winter"
        // Only the season id "winter" chooses dirt/snow; every other season id gives dirt/summer.
        skinName = if (winter) "dirt/snow" else "dirt/summer"
    }

    private fun getScriptFactor(): Float {
        val script = getCurrentScript() as ScriptArenaActor
        // Returns 0 when the current action is not a MoveAction, which is too little time for any
        // head clip.
        val current = script.processor.current as? MoveAction ?: return 0f
        // Prefers the first MoveAction the processor finds and falls back to the current one, then
        // reports its remaining time.
        val action = (script.processor.firstMatching(MoveAction::class) as MoveAction?) ?: current
        return action.remainingTime
    }

    private val arenaScript: ScriptArenaActor?
        get() = script as? ScriptArenaActor

    private fun applyHeadTrack(delay: Float) {
        val script = arenaScript ?: return

        val track: Pair<String, Boolean>
        // Stick beats calm, and calm beats the default choice, which mixes the current base
        // animation's default_head with head_barks.
        if (stickAmount > 0.5f) {
            track = Pair("idle/tracks/head_stick", true)
        } else if (calm) {
            track = headTracks.random(Random) to false
        } else {
            track = listOf(
                "${currentBaseAnimation}/tracks/default_head" to false,
                "idle/tracks/head_barks" to false
            ).random(Random)
        }

        val scriptFactor = getScriptFactor()

        val headTrackDuration0 = spineObject.state.getAnimationDuration(track.first)
        val headTrackAnimScale = script.timeScale
        // The clip's real length is its duration divided by time scale times track-2 speed: a 1.2
        // s clip at timeScale 2 and speed 1.5 lasts 0.4 s.
        val headTrackDuration = headTrackDuration0 / (headTrackAnimScale * script.getAnimationSpeed(2, track.first))
        val d = headEnabled
        // A NaN remaining time counts as long enough; otherwise the clip plays only if the move
        // outlasts it, so 0.3 s left against a 0.4 s clip fades the head out.
        if ((scriptFactor.isNaN() || scriptFactor > headTrackDuration) && d) {
            script.actions.play(2, AnimationData(track.first, track.second, false, false, 0f, delay))
        } else {
            // A NaN delay, the default, becomes a 0.1 s fade.
            script.actions.fadeOut(2, if (delay.isFinite()) delay else 0.1f)
        }
        // The tail on track 1 is faded out in every case.
        script.actions.fadeOut(1, 0.1f)
    }

    /**
     * Works like applyHeadTrack but draws from walkTracks, compares with >=, so a NaN remaining
     * time plays nothing, leaves track 2 running when it skips, and always plays with a NaN delay.
     */
    private fun applyTrackListener(delay: Float = Float.NaN) {
        val script = arenaScript ?: return

        val track: Pair<String, Boolean>
        if (stickAmount > 0.5f) {
            track = Pair("idle/tracks/head_stick", true)
        } else if (calm) {
            track = headTracks.random(Random) to false
        } else {
            track = walkTracks.random(Random) to false
        }

        val scriptFactor = getScriptFactor()
        val headTrackDuration0 = spineObject.state.getAnimationDuration(track.first)
        val headTrackAnimScale = script.timeScale
        val headTrackDuration = headTrackDuration0 / (headTrackAnimScale * script.getAnimationSpeed(2, track.first))
        val b = headEnabled
        if ((scriptFactor >= headTrackDuration) && b) {
            val trackEntry =
                script.actions.play(2, AnimationData(track.first, track.second, false, false, 0f, Float.NaN))
            // Each clip it plays gets a listener that feeds onTrackEvent, so the next clip is
            // chosen from inside the running one.
            trackEntry?.setListener { state: SpineAnimationState, i: Int, e: SpineTrackEntry, s: String ->
                onTrackEvent(state, i, e, s)
            }
        }
        script.actions.fadeOut(1, 0.1f)
    }

    private fun onTrackEvent(state: SpineAnimationState, i: Int, entry: SpineTrackEntry, s: String) {
        // Only events reported with index 3 start a new choice; every other index is ignored.
        if (i == 3) {
            applyTrackListener()
        }
    }

    override fun getAnimationAngle(name: String, phase: Float): Float {
        // Phase is clamped to 0..1 before any curve is evaluated.
        val t = phase.coerceIn(0f, 1f)
        return when (name) {
            "walk/start" -> {
                // Rises as the fourth root of the phase: with walkSpeed 100 and t = 0.0625,
                // 0.0625^(1/4) = 0.5, giving 50.
                0f + (walkSpeed - 0f) * t.pow(1f / 4f)
            }

            "walk/stay" -> {
                0f
            }

            "walk/end" -> {
                // Stays at walkSpeed until t = 0.96428573, then blends toward 0 by inverseLerp
                // over the last stretch.
                if (t < 0.96428573f) {
                    walkSpeed
                } else {
                    val walkEndT = BezierMath.inverseLerp(t, 0.96428573f, 1f)
                    walkSpeed + (0f - walkSpeed) * walkEndT
                }
            }

            "run/end" -> {
                // Before 0.8333333 the value blends from run speed toward walkSpeed by inverseLerp
                // over 0..0.30555555; after it, it blends from walkSpeed toward 0.
                if (t < 0.8333333f) {
                    val runEndT = BezierMath.inverseLerp(t, 0f, 0.30555555f)
                    getRunSpeed() + (walkSpeed - getRunSpeed()) * runEndT
                } else {
                    val runEndT = BezierMath.inverseLerp(t, 0.8333333f, 1f)
                    walkSpeed + (0f - walkSpeed) * runEndT
                }
            }

            "jump/default" -> {
                // Needs a track-0 entry and throws IllegalStateException without one; run speed
                // applies before t = 0.36363637 and walkSpeed after, both scaled by that entry's
                // time scale.
                val jumpTrackScale =
                    trackEntries[0]?.timeScale ?: throw IllegalStateException("Required value was null.")
                (if (t < 0.36363637f) getRunSpeed() else walkSpeed) * jumpTrackScale
            }

            "entrance_script/end_run" -> 40f
            "entrance_script/turn_walking_start" -> 40f * (1f - t)
            "entrance_script/start_run" -> 40f
            "entrance_script/run" -> 40f
            "entrance_script/walking" -> 40f
            else -> super.getAnimationAngle(name, phase)
        }
    }

    override fun onTrackStarted(trackIndex: Int, data: AnimationData, entry: SpineTrackEntry?) {
        val script = arenaScript ?: return

        if (trackIndex != 0) return
        // A repeated start for the same track-0 entry is ignored while a head track is already
        // running.
        if (entry == trackEntries[0] && trackEntries[2] != null) return
        if (data.skipsSecondaryTracks) return
        // Listeners on tracks 1 and 2 are removed first, so a chain started by applyTrackListener
        // stops before new clips are chosen.
        trackEntries[2]?.removeListener()
        trackEntries[1]?.removeListener()

        // Track 1 carries the tail animation, track 2 the head animation
        val tailTrack: Pair<String, Float>
        if (calm) {
            tailTrack = "idle/tracks/tail_happy" to 1f
        } else {
            // When not calm, one of three tails is drawn at random; tail_happy then gets a random
            // speed between 0.4 and 0.6.
            tailTrack = Random.let { rnd ->
                listOf(
                    "idle/tracks/tail_1" to 1f,
                    "idle/tracks/tail_2" to 1f,
                    "idle/tracks/tail_happy" to 0.4f + rnd.nextFloat() * 0.2f
                ).random(rnd)
            }
        }

        val headTrack: Pair<String, Boolean>
        if (stickAmount > 0.5f) {
            headTrack = "idle/tracks/head_stick" to true
        } else if (calm) {
            headTrack = listOf(
                "idle/tracks/head_2" to false,
                "idle/tracks/head_barks" to false,
                "idle/tracks/head_breath" to false
            ).random(Random)
        } else {
            headTrack = listOf(
                "${currentBaseAnimation}/tracks/default_head" to false,
                "idle/tracks/head_barks" to false
            ).random(Random)
        }

        // The walking gaits go to applyTrackListener and the running gaits to applyHeadTrack; both
        // return here.
        if (setOf(
                "run/run_walk",
                "walk/default",
                "walk/stay"
            ).contains(trackNames[0])
        ) {
            applyTrackListener(data.delay)
            return
        } else if (setOf("run/walk_run", "run/default").contains(trackNames[0])) {
            applyHeadTrack(data.delay)
            return
        } else if (setOf(
                "walk/start",
                "walk/end",
                "run/start",
                "run/end",
                "run/from_walk",
                "run/to_walk"
            ).contains(trackNames[0])
        ) {
            // During starts, ends and gait changes, only a held stick plays a head clip; with no
            // stick nothing is changed and the method ends.
            if (stickAmount > 0.5f) {
                script.actions.play(
                    2,
                    AnimationData(headTrack.first, headTrack.second, false, data.isLoop, 0f, data.delay)
                )
                return
            }
        } else if (trackNames[0].startsWith("idle/") && !trackNames[0].startsWith("idle/new")) {
            script.actions
                .play(1, AnimationData(tailTrack.first, true, false, data.isLoop, 0f, data.delay))
            script.actions.fadeOut(2, if (data.delay.isFinite()) data.delay else 0.3f)
            trackEntries[1]?.let { e ->
                e.setTimeScale(tailTrack.second)
            }
            return
        } else if (trackNames[0] == "jump/default") {
            // Jumping fades the tail in 0.2 s and always plays jump/default_head_stick on track 2.
            script.actions.fadeOut(1, if (data.delay.isFinite()) data.delay else 0.2f)
            script.actions.play(2, AnimationData("jump/default_head_stick", false, false))
            return
        } else if (trackNames[0].startsWith("walk/turn")) {
            // Both turn cases fade tail and head in 0.35 s unless a finite delay is given.
            script.actions.fadeOut(1, if (data.delay.isFinite()) data.delay else 0.35f)
            script.actions.fadeOut(2, if (data.delay.isFinite()) data.delay else 0.35f)
            return
        } else if (trackNames[0] == "run/turn") {
            script.actions.fadeOut(1, if (data.delay.isFinite()) data.delay else 0.35f)
            script.actions.fadeOut(2, if (data.delay.isFinite()) data.delay else 0.35f)
            return
        } else {
            // Any other track-0 animation fades only the head, leaving the tail as it is.
            script.actions.fadeOut(2, if (data.delay.isFinite()) data.delay else 0.35f)
        }
    }

    override fun createPoseActivity(pose: CatPose): Command {
        return DogPoseChange(pose)
    }

    override fun canHandleRequest(request: String): Boolean {
        // Reading the property into a local value lets the is-check smart-cast it for the call
        // that follows.
        val script = script
        return script is ScriptArenaActor && script.handleRequest(request) == InputResult.ACCEPT
    }

    /**
     * Adds the dog's own names to the parent's set of special animations.
     */
    override fun getSpecialAnimations(): Set<String?> = super.getSpecialAnimations() + setOf(
            "idle/sniffing",
            "sit/scratching_behind_the_ear",
            "idle/barks",
            "idle/shakes_off",
            "pose_change/stand_to_sit",
            "pose_change/sit_to_lie",
            "idle/digs_active",
            "idle/digs",
            "sit/howls_1",
            "idle/be_friends",
            "pose_change/sit_to_stand"
        )

    override fun onSkinApplied() {
        // Registers named events on the chest and dino_scull digging animations, each at the
        // number given beside it.
        spineObject.stateData.addEvent("scene/digs/chest", 557, "chest_find")
        spineObject.stateData.addEvent("scene/digs/chest", 900, "chest_key")
        spineObject.stateData.addEvent("scene/digs/chest", 927, "chest_open")
        spineObject.stateData.addEvent("scene/digs/chest", 1417, "chest_close")
        spineObject.stateData.addEvent("scene/digs/chest", 1457, "chest_hide")

        spineObject.stateData.addEvent("scene/digs/dino_scull", 755, "skull_jaw_drop")
        spineObject.stateData.addEvent("scene/digs/dino_scull", 790, "bark")
        spineObject.stateData
        // The Shadow slot takes the arena's backdrop color.
        spineObject.setSlotColor4("Shadow", villageArena.backdropColor)
        val b = defaultAnimation
        b.visible = true
        // Leg anchors for the default animation, scaled by getScreenScale like those in the
        // constructor.
        b.leftAnchor = LegPair(getScreenScale() * 181.2f, getScreenScale() * 175f)
        b.rightAnchor =
            LegPair(getScreenScale() * 162f, getScreenScale() * 144.6f)
    }

    /**
     * Restores the bone from the "bone" JSON that setBoneData writes; nothing happens when the
     * attribute is missing.
     */
    fun onLandscapeReady(landscapeInfo: LandscapeInfo) {
        (landscapeInfo.getJson("bone") as JsonObject?)?.let { b ->
            val bx = JsonUtils.getFloat(b, "x")
            val vllv = villageArena.levels
            // The cast throws when no string is returned, and requireLevelId must resolve the key.
            val s = JsonUtils.getString(b, "level") as String
            val level: VillageLevel.VillageLevelId = vllv.requireLevelId(s)
            // Goes through setBoneData, so the attribute is rewritten with a fresh object even
            // when its content is unchanged.
            setBoneData(BoneData(bx, level))
        }
    }

    override fun onStart() {
        // The mouth is made visible before its attachment is set, then the ground skin is chosen
        // and the bone is reloaded.
        setMouthVisible(true)
        when (mouth) {
            MouthType.BONE -> {
                spineObject.setAttachment("mouth", "bone_1")
            }

            MouthType.SAUSAGE -> {
                spineObject.setAttachment("mouth", "sosiska")
            }

            else -> {
                spineObject.setAttachment("mouth", "")
            }
        }
        updateGround()
        onLandscapeReady(getLandscapeInfo())
    }

    override fun getAnimationRate(animName: String): Float {
        return if (animName == "walk/end") {
            // Totals the speed curve of walk/end: the constant part is walkSpeed times 0.96428573,
            // 96.43 at walkSpeed 100, plus partialArea over the final ramp.
            val l = walkSpeed * 0.96428573f + BezierMath.partialArea(
                Vec2(0.96428573f, walkSpeed),
                Vec2(1f, 0f)
            )
            val a0 = "walk/end_left"
            val a1 = "walk/end_right"
            // Uses walk/end if the skeleton has it, otherwise walk/end_left, otherwise
            // walk/end_right.
            val an = if (spineObject.state.hasAnimation(animName)) animName
                else if (spineObject.state.hasAnimation(a0)) a0
                else a1


            val speed = 1.4f
            // The computeInertia result is divided by 1.4; its third argument is the total divided
            // by walkSpeed.
            computeInertia(an, walkSpeed * speedScale, l / walkSpeed) / speed
        }
        else if (animName == "run/end") {
            val timeBeforeWalking = 0.30555555f
            // Sums three parts: the run-to-walk blend, walkSpeed over 0.30555555..0.8333333 (52.78
            // at walkSpeed 100), and the final ramp to 0.
            val l = BezierMath.partialArea(
                Vec2(0f, getRunSpeed()),
                Vec2(timeBeforeWalking, walkSpeed)
            ) + walkSpeed * (0.8333333f - timeBeforeWalking) + BezierMath.partialArea(
                Vec2(0.8333333f, walkSpeed),
                Vec2(1f, 0f)
            )
            computeInertia(animName, getRunSpeed(), l / getRunSpeed())
        }
        else super.getAnimationRate(animName)

    }

    override fun doDispose() {
        // Disposes the CatPoseEffects created when the dog was built.
        effects.dispose()
    }

    override fun reset() {
        super.reset()
        // Runs after the parent reset, so the next onStart sets an empty mouth attachment.
        mouth = MouthType.NONE
    }

    override fun prepareAnimations() {
        super.prepareAnimations()
        // Runs after the parent's preparation, then loads extraAnims as well.
        preloadAnimations(extraAnims)
    }

    /** How the dog moves to a destination; only NONE (no gait: it is put there) is named. */
    enum class Mode { NONE }

    private var moveMode = Mode.NONE

    fun setMoveMode(mode: Mode) {
        moveMode = mode
    }

    /** A place the dog moves to (world x and height). */
    class Destination(val x: Float, val y: Float)

    /** The dog moves to [destination]: with no gait ([Mode.NONE]) it is put there at once. */
    fun moveTo(destination: Destination) {
        worldX = destination.x
        worldY = destination.y
    }

    // the abduction's run-off (DogUfoAbductionAction's skeleton mode)
    /**
     * The skeleton the dog carries in its mouth as it runs off: which art it is is shown nowhere, so
     * the dog's own (placeholder) skeleton, playing its "default" (README).
     */
    val spineActor: ArenaActor by lazy {
        // Built on first access and copies the dog's asset and atlas names as they are at that
        // moment; later changes to them are not copied.
        ArenaActor(arena).also {
            it.name = "dog_carried"
            it.assetName = assetName
            it.atlasName = atlasName
            it.extraAtlases = extraAtlases
        }
    }

    /** The dog's slots that carry another skeleton ("mouth" while it runs off); nothing reads them: kept only. */
    private var attachSlots: Array<String> = emptyArray()

    fun setAttachSlots(slots: Array<String>) {
        // Stores the given array itself, so later writes into that array show here.
        attachSlots = slots
    }

    /** The dog keeps its facing whatever its walk turns to (the move commands' [isDirectionForced]). */
    @JvmName("assignForceDirection")
    fun setForceDirection(value: Boolean) {
        isDirectionForced = value
    }

    /** The dog moves in gait [name] ("run", "walk"). */
    @JvmName("assignBaseAnimation")
    fun setBaseAnimation(name: String) {
        baseAnimation = name
    }

    // runs the block at once (when the next animation starts is shown nowhere)
    private fun onNextAnimation(block: () -> Unit) = block()
}

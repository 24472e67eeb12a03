/*
 * Defines the grandpa village actor: its setup, the Spine events it needs, the clothes it picks
 * and how it starts its scripts. The constructor sets fixed sizes and creates four helper actors,
 * which are disposed together in doDispose. Each time a skin is applied, onSkinApplied registers
 * every animation event and rebuilds the step and run settings. Scripts start only inside a
 * loadAsync callback, wrapped in a GrandpaWander. The shared MoodCalculator chooses the idle
 * script in updateMood and the home-out animation in getTrackAnim. HomeInAction plays the walk
 * home in step with the door track, and sometimes adds a pig or grandma scene.
 */
package grandpa

import app.animation.LegPair
import app.animation.SpineActor
import app.arena.Arena
import app.arena.ScriptArenaActor
import app.chicken.ChickenActor2
import app.geometry.BezierMath
import app.geometry.Vec2
import grandma.GrandmaBaseScript
import app.mood.MoodCalculator
import app.mood.SceneTrackLists.INSTANCE as SceneTrackLists
import app.thunder.Culture as Region
import rs.core.MpLogger
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.PointerEvent as RsMotionEvent
import village.sprite.ActorSettings
import app.util.AdsState
import app.village.VillageArena
import app.village.VillageLandscape
import village.AnimationActions
import village.VillageActor
import kotlin.random.Random
import kotlin.reflect.KClass

/**
 * An arena actor whose look, sounds and behaviour come from the "grandpa" Spine assets; callers
 * give it work through playScript, playAnimation and updateMood.
 */
class GrandpaActor(arena: Arena) : VillageActor(arena) {
    /**
     * Costume used by onStart instead of "normal" or "holiday", but only outside winter and
     * outside the WEST culture; null means no override.
     */
    private var costumeOverride: String? = null
    /**
     * Position in the list from pickClothingSet; cycleClothes increments it and then wraps it.
     */
    private var cycleIndex = 0
    /**
     * Returned by getEaseEndFrom.
     */
    private val speedIdle = 0f
    /**
     * About 0.133, returned by getEaseStartSpeed.
     */
    private val speedSlow = 2f / 15f
    /**
     * Returned by getEaseEndTo.
     */
    private val speedFast = 0.6f
    /**
     * Shared by updateMood, getTrackAnim and onReady, so a mood change shows up in the idle choice
     * and in the home-out animation.
     */
    val mood: MoodCalculator
    val movement = ActorSettings()
    val skateController: SosiskaActor
    val woodController: StickActor
    val wellController: WaterPluhActor
    val fishController: WaterSplashActor
    // the variants' map the init sets (kept only: nothing reads it)
    var variationMap: Map<String, Int> = emptyMap()

    /**
     * The cast to VillageLandscape throws if the arena's landscape is another kind, so the actor
     * can only be built in a village landscape.
     */
    init {
        mood = MoodCalculator(this.getLandscape() as VillageLandscape)
        movement.scale = 2f
        skateController = SosiskaActor(arena)
        woodController = StickActor(arena)
        wellController = WaterPluhActor(arena)
        fishController = WaterSplashActor(arena)
        this.name = "grandpa"
        this.assetName = "grandpa"
        this.atlasName = "grandpa"
        this.extraAtlases = arrayOf("grandpa.skel")
        this.variationMap = mapOf(
            "grandpa" to 1,
            "fisherman" to 2
        )
        this.boundsAnimation = "walk/0"
        this.setFacing(1)
        scale = 0.78124994f
        altSkinName = "rain"
        this.skinNames = arrayOf("normal", "holiday", "american")
        this.slotNames2 = arrayOf("hat", "hat_1", "hat_3_2", "hat_anfas", "hat_back", "hat_profil")
        this.stepSize = 109.37499f
        this.pivotRadius = 20f
        this.dropSize = 15f
        this.defaultScale = 1.3f
        this.setLocked(true)
    }

    /**
     * Adds two "snd_ru/hoo" events to "diging/hole_shovel", at 30 and 60.
     */
    private fun addShovelHoleEvents() {
        val stateData = this.spineObject.stateData
        stateData.addEvent("diging/hole_shovel", 30, "snd_ru/hoo")
        stateData.addEvent("diging/hole_shovel", 60, "snd_ru/hoo")
    }

    /**
     * Each cycle gets a spade tick 20 after its start and a ground drop 50 after it.
     */
    private fun addDigHoleEvents() {
        val stateData = this.spineObject.stateData
        // Start frames of each digging cycle
        val integers = arrayOf(0, 70, 144, 214, 286, 363, 438, 525, 615)
        // The loop covers all nine starts: the first cycle adds events at 20 and 50, and the last
        // (615) adds them at 635 and 665.
        for (i in 0 until 9) {
            val offset = integers[i]
            stateData.addEvent("diging/dig_hole", offset + 20, "snd_spade_tick")
            stateData.addEvent("diging/dig_hole", offset + 50, "snd_ground_drop")
        }
    }

    private fun addDigEvents() {
        val stateData = this.spineObject.stateData
        stateData.addEvent("diging/dig", 20, "snd_spade_tick")
        stateData.addEvent("diging/dig", 50, "snd_ground_drop")
    }

    /**
     * Covers the start, success, fail and fail_cola summer tracks, then also sets the skeleton to
     * "grandpa". Because addAnimationEvents calls it, that set happens after the dig and well
     * events and before the winter and skating ones.
     */
    private fun addFishingSummerEvents() {
        val stateData = this.spineObject.stateData
        stateData.addEvent("fishing/summer/start", 105, "float")
        stateData.addEvent("fishing/summer/success", 80, "water_catch")
        stateData.addEvent("fishing/summer/success", 95, "snd")
        stateData.addEvent("fishing/summer/success", 223, "bucket")
        stateData.addEvent("fishing/summer/success", 290, "float")
        stateData.addEvent("fishing/summer/fail", 80, "water_catch")
        stateData.addEvent("fishing/summer/fail", 203, "throw")
        stateData.addEvent("fishing/summer/fail", 230, "ground_touch")
        stateData.addEvent("fishing/summer/fail", 265, "float")
        stateData.addEvent("fishing/summer/fail_cola", 75, "water_catch")
        stateData.addEvent("fishing/summer/fail_cola", 208, "drinking_cola")
        stateData.addEvent("fishing/summer/fail_cola", 298, "throw")
        stateData.addEvent("fishing/summer/fail_cola", 310, "ground_touch")
        stateData.addEvent("fishing/summer/fail_cola", 348, "float")
        this.setSkeleton("grandpa")
    }

    /**
     * Adds a 100-wide bar centred on the actor (x = -50), with an indicator rectangle on top of
     * it. It is placed above the actor at 1.3 times the hit rect's height; for a 200-high hit
     * rect, y is -260. With no hit rect, y is 0.
     */
    private fun createMoodIndicator() {
        val background = ColorRectangle()
        background.width = 100f
        background.height = 5f
        background.x = -50f
        background.y = (hitRect?.height ?: 0f) * -1.3f
        // Black background bar
        val channel = (255 * 0f).toInt()
        val min0 = Math.min(channel, 255)
        val min1 = Math.min(channel, 255)
        val min2 = Math.min(channel, 255)
        val color = min2 or (min1 shl 8) or (min0 shl 16)
        background.color = color
        this.addChild(background)
        val moodIndicatorRect = ColorRectangle()
        moodIndicatorRect.name = "mood_indicator"
        // The indicator sits at the background's position with the same size, so it
        // covers the bar exactly.
        moodIndicatorRect.width = background.width
        moodIndicatorRect.height = background.height
        moodIndicatorRect.x = background.x
        moodIndicatorRect.y = background.y
        moodIndicatorRect.color = 0x00ffffff
        this.addChild(moodIndicatorRect)
        // The actor keeps its visibility once the indicator is attached.
    }

    /**
     * Claps for the default and confused patty-cake tracks, plus one "after_candy_pass" event at
     * 300 on consolation2.
     */
    private fun addPattyCakeEvents() {
        val stateData = this.spineObject.stateData
        stateData.addEvent("patty_cake/default", 5, "clap")
        stateData.addEvent("patty_cake/default", 22, "clap_double")
        stateData.addEvent("patty_cake/default", 40, "clap")
        stateData.addEvent("patty_cake/default", 56, "clap_double")
        stateData.addEvent("patty_cake/default", 72, "clap")
        stateData.addEvent("patty_cake/default", 92, "clap_double")
        stateData.addEvent("patty_cake/confused", 20, "clap_double")
        stateData.addEvent("patty_cake/confused", 34, "clap")
        stateData.addEvent("patty_cake/confused", 50, "clap_double")
        stateData.addEvent("patty_cake/confused", 61, "clap_double")
        stateData.addEvent("patty_cake/confused", 72, "clap")
        stateData.addEvent("patty_cake/confused", 95, "clap")
        stateData.addEvent("patty_cake/confused", 111, "clap")
        stateData.addEvent("patty_cake/consolation2", 300, "after_candy_pass")
    }

    /**
     * Each skating track gets its "snd" steps and its "turn" events; "skates/lastochka" also uses
     * "snd_long".
     */
    private fun addSkatingEvents() {
        val stateData = this.spineObject.stateData
        stateData.addEvent("skates/start", 112, "snd")
        stateData.addEvent("skates/skating", 0, "snd")
        stateData.addEvent("skates/skating", 35, "snd")
        stateData.addEvent("skates/skating", 60, "snd")
        stateData.addEvent("skates/skating", 97, "snd")
        stateData.addEvent("skates/skating", 123, "snd")
        stateData.addEvent("skates/skating", 130, "turn")
        stateData.addEvent("skates/skating", 178, "snd")
        stateData.addEvent("skates/skating", 202, "snd")
        stateData.addEvent("skates/skating", 238, "snd")
        stateData.addEvent("skates/skating", 267, "turn")
        stateData.addEvent("skates/skating", 281, "snd")
        stateData.addEvent("skates/skating2", 5, "snd")
        stateData.addEvent("skates/skating2", 37, "snd")
        stateData.addEvent("skates/skating2", 64, "snd")
        stateData.addEvent("skates/skating2", 96, "snd")
        stateData.addEvent("skates/skating2", 125, "snd")
        stateData.addEvent("skates/skating2", 131, "turn")
        stateData.addEvent("skates/skating2", 150, "snd")
        stateData.addEvent("skates/skating2", 178, "snd")
        stateData.addEvent("skates/skating2", 203, "snd")
        stateData.addEvent("skates/skating2", 240, "snd")
        stateData.addEvent("skates/skating2", 267, "snd")
        stateData.addEvent("skates/skating2", 276, "turn")
        stateData.addEvent("skates/lastochka", 5, "snd")
        stateData.addEvent("skates/lastochka", 43, "snd_long")
        stateData.addEvent("skates/lastochka", 135, "turn")
        stateData.addEvent("skates/lastochka", 150, "snd_long")
        stateData.addEvent("skates/lastochka", 260, "snd")
        stateData.addEvent("skates/lastochka", 274, "turn")
        stateData.addEvent("skates/toe_loop", 5, "snd")
        stateData.addEvent("skates/toe_loop", 60, "snd")
        stateData.addEvent("skates/toe_loop", 90, "turn")
        stateData.addEvent("skates/toe_loop", 102, "snd")
        stateData.addEvent("skates/toe_loop", 134, "snd")
        stateData.addEvent("skates/toe_loop", 155, "snd")
        stateData.addEvent("skates/toe_loop", 194, "snd")
        stateData.addEvent("skates/toe_loop", 220, "snd")
        stateData.addEvent("skates/toe_loop", 231, "turn")
        stateData.addEvent("skates/toe_loop", 245, "snd")
        stateData.addEvent("skates/finish", 0, "snd")
        stateData.addEvent("skates/finish", 12, "turn")
    }

    /**
     * Called from onSkinApplied, so the events are registered again each time a skin is applied.
     * It adds the tree, woodcutter, dog and duck events directly, then calls every add*Events
     * helper.
     */
    private fun addAnimationEvents() {
        val stateData = this.spineObject.stateData
        stateData.addEvent("woodcutter/choop_wood", 160, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail", 99, "snd")
        stateData.addEvent("woodcutter/choop_wood_fail_2", 161, "snd")
        stateData.addEvent("tree/kick_tree", 13, "snd")
        stateData.addEvent("tree/kick_winter_tree", 15, "snd")
        stateData.addEvent("tree/shake_apple_tree", 16, "snd")
        stateData.addEvent("tree/shake_apple_tree", 39, "snd")
        stateData.addEvent("tree/shake_apple_tree", 62, "snd")
        stateData.addEvent("tree/shake_apple_tree", 82, "snd")
        stateData.addEvent("tree/shake_apple_tree_mega", 30, "snd")
        stateData.addEvent("dog/whistle", 15, "snd")
        stateData.addEvent("diging/throw_out_treasure", 26, "snd_ground_drop")
        stateData.addEvent("duck/krya_krya", 30, "snd")
        this.addPattyCakeEvents()
        this.addDigEvents()
        this.addDigHoleEvents()
        this.addThrowShovelEvents()
        this.addShovelHoleEvents()
        this.addWellEvents()
        // Fetches stateData again for the shaman and ski events, which follow the well events.
        val stateData2 = this.spineObject.stateData
        stateData2.addEvent("schaman/dance", 64, "snd")
        stateData2.addEvent("ski/push2", 0, "snd")
        stateData2.addEvent("ski/push2", 48, "snd")
        stateData2.addEvent("ski/walk2", 0, "snd")
        stateData2.addEvent("ski/walk2", 25, "snd")
        stateData2.addEvent("ski/walk", 0, "snd")
        stateData2.addEvent("ski/walk", 25, "snd")
        this.addFishingSummerEvents()
        this.addFishingWinterEvents()
        this.addSkatingEvents()
    }

    private fun addThrowShovelEvents() {
        val stateData = this.spineObject.stateData
        stateData.addEvent("diging/throw_out_shovel", 19, "snd_spade_tick")
        stateData.addEvent("diging/throw_out_shovel", 46, "snd_spade_tick")
    }

    private fun addWellEvents() {
        val stateData = this.spineObject.stateData
        stateData.addEvent("well/take_water2", 50, "put_buckets")
        stateData.addEvent("well/take_water2", 231, "put_buckets")
        stateData.addEvent("well/take_water2", 330, "put_buckets")
        stateData.addEvent("well/take_water2", 556, "put_buckets")
        stateData.addEvent("well/take_water2", 77, "rotate_well_handle")
        stateData.addEvent("well/take_water2", 115, "rotate_well_handle")
        stateData.addEvent("well/take_water2", 378, "rotate_well_handle")
        stateData.addEvent("well/take_water2", 406, "rotate_well_handle")
        stateData.addEvent("well/take_water2", 449, "rotate_well_handle")
        stateData.addEvent("well/take_water2", 670, "rotate_well_handle")
        stateData.addEvent("well/take_water2", 280, "pour_water")
        stateData.addEvent("well/take_water2", 609, "pour_water")
        stateData.addEvent("well/walk_empty_bucket", 2, "step_left")
        stateData.addEvent("well/walk_empty_bucket", 18, "step_right")
    }

    /**
     * On the success track, the "snd" at 65 is added after the "water_catch" at 64.
     */
    private fun addFishingWinterEvents() {
        val stateData = this.spineObject.stateData
        stateData.addEvent("fishing/winter/success", 65, "snd")
        stateData.addEvent("fishing/winter/success", 64, "water_catch")
        stateData.addEvent("fishing/winter/success", 120, "snd")
        stateData.addEvent("fishing/winter/success", 175, "bucket")
        stateData.addEvent("fishing/winter/fail", 64, "water_catch")
        stateData.addEvent("fishing/winter/fail_cola", 64, "water_catch")
        stateData.addEvent("fishing/winter/fail_cola", 190, "drinking_cola")
        stateData.addEvent("fishing/winter/fail_cola", 279, "throw")
    }

    /**
     * Disposes each of the four helper actors made in init.
     */
    override fun doDispose() {
        this.skateController.dispose()
        this.woodController.dispose()
        this.wellController.dispose()
        this.fishController.dispose()
    }

    /**
     * Tapping the actor changes its clothes only while it is on stage; doStageRemoved removes the
     * same listener.
     */
    override fun doStageAdded() {
        super.doStageAdded()
        this.onTap.addListener(this::cycleClothes)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        this.onTap.removeListener(this::cycleClothes)
    }

    // grandpa's pairing with grandma in their duets (PattyCakeScene)
    /** The actor grandpa does a duet with (null: none). */
    private var partner: app.arena.ArenaActor? = null

    fun pairWith(other: app.arena.ArenaActor) {
        partner = other
    }

    /**
     * Compares by reference, so an equal but separate actor object does not count as the partner.
     */
    fun isPairedWith(other: app.arena.ArenaActor): Boolean = partner === other

    /** Grandpa steps up to [other]: he stands [xOffset] and [zOffset] from it, facing it. */
    fun approach(other: app.arena.ArenaActor, xOffset: Float, zOffset: Float) {
        // For example, other at x 100 with xOffset -30 puts grandpa at x 70 with direction 2; any
        // xOffset of 0 or more gives direction 1.
        worldX = other.worldX + xOffset
        worldZ = other.worldZ + zOffset
        direction = if (xOffset < 0f) 2 else 1
    }

    companion object {
        /** Grandpa's idle mini scenes (his wander's, and a duet's quiet ending). */
        val idleAnimations = arrayOf("forgot_something", "it_seemed", "look_in_the_sky", "scratch_beard", "scratch_head")
            .map { "mini_scene/$it" }.toTypedArray()

        private val clothingSets = arrayOf("sport2", "sport", "winter", "winter2", "american", "rain")
        private val joyAnimations = arrayOf("joy/joy", "joy/joy2", "joy/joy3")

        /**
         * Runs inside playScript's loadAsync callback. It first resets the current script and
         * refreshes the given one, then wraps it in a GrandpaWander that first moves and then runs
         * it, handing the callback on.
         */
        @JvmStatic
        private fun startScriptAction(
            grandpaActor: GrandpaActor,
            arenaActorScript: ScriptArenaActor,
            callback: ((ScriptArenaActor) -> Unit)?,
            it: SpineActor
        ) {
            grandpaActor.resetScript()
            arenaActorScript.refresh()
            val scene = GrandpaWander()
            scene.setActor(grandpaActor)
            scene.addGoThenRun(arenaActorScript, callback)
            grandpaActor.runScript(scene)
        }

        /**
         * Used by runEntryScript. It starts a fresh GrandpaWander after restarting its timer,
         * without resetting the current script.
         */
        @JvmStatic
        private fun startIdleScript(
            grandpaActor: GrandpaActor,
            it: SpineActor
        ) {
            val create = GrandpaWander()
            create.restartTimer()
            grandpaActor.runScript(create)
        }

        @JvmStatic
        fun getJoyAnimations(): Array<String> = joyAnimations

        /**
         * Adds one to the count stored under the chicken's state3, starting from 0 when that key
         * is missing.
         */
        @JvmStatic
        private fun countSkinEvent(
            m: MutableMap<Int, Int>,
            chickenActor2: ChickenActor2
        ) {
            val nextIndex = chickenActor2.state3
            val k = m.get(chickenActor2.state3) ?: 0
            m.put(nextIndex, k + 1)
        }
    }

    /**
     * The actor is set on the script right away. The script only starts once loadAsync calls back,
     * through startScriptAction, so a call made before loading finishes is delayed and not
     * dropped.
     */
    fun playScript(script: ScriptArenaActor, callback: ((ScriptArenaActor) -> Unit)? = null) {
        script.setActor(this)
        this.loadAsync { it ->
            startScriptAction(this, script, callback, it)
        }
    }

    /**
     * The culture is read on every call. WEST gets five sets including "american"; every other
     * culture gets six, with "holiday" and "normal" instead.
     */
    private fun pickClothingSet(): List<String> {
        val region = this.getLandscape().context.cultureController.culture
        return if (region === Region.WEST) {
            listOf(
                "american",
                "naked_flowers",
                "naked_gray",
                "naked_strip",
                "winter"
            )
        } else {
            listOf(
                "holiday",
                "naked_flowers",
                "naked_gray",
                "naked_strip",
                "normal",
                "winter"
            )
        }
    }

    /**
     * Ignored while the actor is not interactive. The index is incremented and then taken modulo
     * the current list size, so it stays in range even if the culture changed between taps. With
     * WEST (5 sets), index 4 goes to 5 % 5 = 0, which is "american".
     */
    private fun cycleClothes(e: RsMotionEvent) {
        if (!this.isInteractive) {
            return
        }
        this.cycleIndex++
        val set = pickClothingSet()
        this.cycleIndex %= set.size
        this.skinName = set[this.cycleIndex]
    }

    // Picks the next script from the most common chicken state
    fun pickMostFrequentAction(): ScriptArenaActor {
        val actions = LinkedHashMap<Int, Int>()
        this.villageArena.chickenFlock.forEachChicken {
            countSkinEvent(actions, it)
        }
        check(actions.isNotEmpty())
        val maxElem = actions.entries.maxByOrNull { it.value } ?: throw NoSuchElementException()
        if (maxElem.key == 25) {
            return GrandpaIdleScript(1)
        }
        return Platform()
    }

    /**
     * Does nothing while busy. The idle script is chosen from the mood before it is lowered. In
     * band 0 the amount removed is 0.05; in other bands it is mood minus 0.1, but at least 0.05.
     * For example, mood 0.4 loses 0.3 and mood 0.12 loses 0.05.
     */
    fun updateMood() {
        if ((this.busyProperty.value)) {
            return
        }
        val idle = if (this.mood.moodBand == 0) {
            // In band 0, the inverse lerp of the mood between 0.1 and 0 decides: above 0.5 gives
            // pose 3, otherwise pose 0.
            val moodLerp = BezierMath.inverseLerp(this.mood.getMood(), 0.1f, 0f)
            if (moodLerp > 0.5f) GrandpaIdleScript(3) else GrandpaIdleScript(0)
        } else {
            // In other bands, pose 5 is used once the landscape is ready and pose 4 before that.
            if (this.isLandscapeReady) GrandpaIdleScript(5) else GrandpaIdleScript(4)
        }
        if (this.mood.moodBand == 0) {
            this.mood.decreaseMood(0.05f)
        } else {
            this.mood.decreaseMood(Math.max(0.05f, this.mood.getMood() - 0.1f))
        }
        this.runScript(idle)
    }

    /**
     * Wraps the animation in a PlayAnimationScript, stores i in its flags and runs it, replacing
     * whatever script runRunscript was running before.
     */
    fun playAnimation(animation: String, i: Int = 0) {
        val script: ScriptArenaActor = PlayAnimationScript(animation)
        script.flags = i
        this.runScript(script)
    }

    /**
     * Passing null clears the override. It is read only in onStart, and only while skinName is
     * still null.
     */
    fun setCostumeOverride(value: String?) {
        this.costumeOverride = value
    }

    /**
     * Builds a new HomeInAction with the default state 1 on every call.
     */
    override fun getHeadVariationType(): AnimationActions.AnimationBuilder {
        return HomeInAction(this)
    }

    override fun onReady() {
        this.mood.updateMood()
    }

    /**
     * Merges the parent's set with SceneTrackLists' out-scene paths and five of grandpa's own
     * tracks.
     */
    override val rotatableAnims: Set<String> get() {
        return super.rotatableAnims + SceneTrackLists.getOutScenePaths() + setOf(
            "run/run",
            "umbrella/start_left",
            "umbrella/end_left",
            "joy/joy_jump",
            "stretch"
        )
    }

    /**
     * Returns a pair: grandpa's home-out animation and the door track that goes with it. moodFrame
     * 1 gives happy, 2 gives sad, and anything else gives "home_out/home_out". If the skeleton
     * lacks the chosen track, plain "home_out" is used.
     */
    override fun getTrackAnim(i: Int): Pair<String, String> {
        val outName = when {
            this.mood.moodFrame != 1 -> {
                if (this.mood.moodFrame != 2) {
                    "home_out/home_out"
                } else {
                    "home_out/homeout_sad"
                }
            }
            else -> "home_out/homeout_happy"
        }
        var outAnim = outName
        if (!this.spineObject.state.hasAnimation(outName)) {
            outAnim = "home_out"
        }
        // The door track follows grandpa's final choice: a match with the first out-scene path
        // picks the happy opening and a match with the second picks the sad one. The result falls
        // back to "open_home_out" when the snowfall actor lacks that track.
        val isHappy = outAnim == SceneTrackLists.getOutScenePaths()[0]
        val isSad = outAnim == SceneTrackLists.getOutScenePaths()[1]
        val inAnim = "open_home_out"
        val inAnim1 = if (isHappy) {
            "open_home_out_happy"
        } else {
            if (isSad) "open_home_out_sad" else "open_home_out"
        }
        val inAnim2 = if (this.villageArena.snowfall.hasAnimation(inAnim1)) inAnim1 else inAnim
        return Pair(outAnim, inAnim2)
    }

    override fun getEaseStartSpeed(): Float {
        return this.speedSlow
    }

    /**
     * A busy actor never counts as idle-hidden; otherwise the result is just whether the actor is
     * invisible.
     */
    fun isIdleHidden(): Boolean {
        return if ((this.busyProperty.value)) false else !this.isVisible
    }

    override fun getEaseEndFrom(): Float {
        return this.speedIdle
    }

    override fun getEaseEndTo(): Float {
        return this.speedFast
    }

    /**
     * Needs a "chicken" child that is a SpineActor, is running a script and has a loaded spine
     * object; it is false whenever grandpa is below ground.
     */
    fun isChickenReady(): Boolean {
        if (this.isBelowGround) {
            return false
        }
        val chicken = this.getChildByNameOrNull("chicken") as? SpineActor ?: return false
        if (chicken.script == null) {
            return false
        }
        return chicken.spineObject.isLoaded
    }

    /**
     * The "_p" name is used only when event settings are enabled and the culture is RUSSIA.
     */
    fun getNakedFlowersName(): String {
        return if (getLandscape().context.eventSettings.isEnabled() && this.getLandscape().context.cultureController.culture == Region.RUSSIA) "naked_flowers_p" else "naked_flowers"
    }

    /**
     * Re-adds all animation events and colours the glare slot with the arena backdrop. Trace
     * display follows the landscape's "show_actor_trace" flag.
     */
    override fun onSkinApplied() {
        this.addAnimationEvents()
        this.spineObject.setSlotColor4("fx_0003_glare_1", this.villageArena.backdropColor)
        this.villageArena.setActorTrace(
            this,
            getLandscapeInfo().getBoolean("show_actor_trace")
        )
        val stepActorSettings = ActorSettings()
        // Leg anchors scale with the screen; at screen scale 2 the left anchor is 39.6 and the
        // right one is 57.18 and 22.3.
        stepActorSettings.leftAnchor = LegPair(19.8f * this.getScreenScale())
        stepActorSettings.rightAnchor = LegPair(28.59f * this.getScreenScale(), 11.15f * this.getScreenScale())
        stepActorSettings.minValue = 4
        stepActorSettings.maxValue = 15
        stepActorSettings.visible = true
        stepActorSettings.enabled = true
        this.defaultAnimation = stepActorSettings
        val runActorSettings = ActorSettings()
        runActorSettings.label = "run"
        runActorSettings.scale = 3f
        this.setActiveAnimation(runActorSettings)
    }

    /**
     * False when idle-hidden, when there is no script, or when the script is not a
     * ScriptArenaActor. Otherwise it is true when the active type is HomeInAction or Joy, or, for
     * a GrandpaIdleScript, one of its three poses.
     */
    fun isBusyScript(): Boolean {
        if (this.isIdleHidden()) {
            return false
        }
        var script = this.script
        if (script === null) {
            return false
        }
        script = script as? ScriptArenaActor ?: return false
        val animation = script.processor.activeType
        val isIdent3 =
            if (script is GrandpaIdleScript) listOf<KClass<*>>(GrandpaIdleScript.PoseA::class, GrandpaIdleScript.PoseB::class, GrandpaIdleScript.PoseC::class).contains(animation) else false
        if (isIdent3) {
            return true
        }
        return listOf<KClass<*>>(HomeInAction::class, AnimationActions.Joy::class).contains(animation)
    }

    /**
     * The mood indicator is added only when MpLogger.rd is set and no ad is playing. Then, once
     * loaded, the wander script starts.
     */
    fun runEntryScript() {
        if (MpLogger.rd && !AdsState.adPlaying) {
            this.createMoodIndicator()
        }
        this.loadAsync { it ->
            startIdleScript(this, it)
        }
    }

    /**
     * A skin is chosen only when none is set yet. In winter the season wins: "winter_american" for
     * WEST and "winter" otherwise. Outside winter, WEST gets "american"; otherwise costumeOverride
     * is used, falling back to "holiday" when events are enabled and "normal" when not.
     */
    override fun onStart() {
        val region = this.getLandscape().context.cultureController.culture
        if (this.skinName == null) {
            var clothesName = if (this.getLandscape().context.season.id == "winter") "winter" else (if (false) this.getNakedFlowersName() else (if (region === Region.WEST) "american" else (this.costumeOverride ?: (if (getLandscape().context.eventSettings.isEnabled()) "holiday" else "normal"))))
            if (this.getLandscape().context.season.id == "winter") {
                clothesName = if (region === Region.WEST) "winter_american" else "winter"
            }
            this.setSkinOverride(clothesName)
        }
        // Clears the first track name and resets the skeleton to its setup pose, whatever skin was
        // chosen.
        this.trackNames[0] = ""
        this.spineObject.skeleton.setToSetupPose()
    }

    /**
     * Plays grandpa's walk into the house, paired with the matching door track on the snowfall
     * actor. state is the direction grandpa takes when it completes.
     */
    class HomeInAction(
        private val grandpa: GrandpaActor,
        private val state: Int = 1
    ) : AnimationActions.AnimationBuilder() {
        val stage: VillageArena
            get() {
                return this.grandpa.villageArena
            }

        /**
         * Scene 1 uses "home_in/scene". Scenes 2 and 3 share "home_in/scene_pig2" but open the
         * door differently. A scene is used only when grandpa carries nothing and the skeleton has
         * the track. Otherwise "home_in/direct" is used, or plain "home_in" if that is missing.
         */
        private fun chooseHomeInAnimation(itemState: Int): Pair<String, String> {
            val state = this.grandpa.spineObject.state
            if (!this.grandpa.hasCarriedItem()) {
                when (itemState) {
                    1 -> if (state.hasAnimation("home_in/scene")) {
                        return Pair("home_in/scene", "open_home_in_scene")
                    }
                    2 -> if (state.hasAnimation("home_in/scene_pig2")) {
                        return Pair("home_in/scene_pig2", "open_scene_pig2")
                    }
                    3 -> if (state.hasAnimation("home_in/scene_pig2")) {
                        return Pair("home_in/scene_pig2", "open_with_pan")
                    }
                }
            }
            var anim = if (!state.hasAnimation("home_in/direct")) "home_in" else "home_in/direct"
            return Pair(anim, "open_home_in")
        }

        override fun onComplete() {
            this.grandpa.direction = this.state
            // A random scene from 0 to 3 is drawn only when the action is enabled and grandpa
            // carries nothing; otherwise scene 0 is used.
            val itemState = if (this.isEnabled && !this.grandpa.hasCarriedItem()) Random.nextInt(4) else 0
            val snowfall = this.stage.snowfall.actor
            val worldPositionXZ = snowfall.getWorldPositionXZ()
            // A pendingAnim pair takes precedence over the scene choice.
            val pair = this.pendingAnim ?: this.chooseHomeInAnimation(itemState)
            // A threshold set earlier is kept. Otherwise it comes from the scene number, even if
            // the scene track was missing: 1 gives 3, 2 and 3 give about 9.53 (286/30), and the
            // rest give 1.
            if (this.hideThreshold.isNaN()) {
                this.hideThreshold = (
                    when (itemState) {
                        1 -> 3f
                        2 -> 286f / 30f
                        3 -> 286f / 30f
                        else -> 1f
                    }
                )
            }
            // Grandpa's track 0 and the door track share the script's timeScale. They are recorded
            // as a pair only when both plays returned an entry.
            val grandPaAction = script.actions.play(0, pair.first, false)
            val snowfallAction = this.stage.snowfall.playTrack(pair.second, script.timeScale)
            if (grandPaAction != null && snowfallAction != null) {
                (script as AnimationActions).trackPairs.add(Pair(grandPaAction, snowfallAction))
            }
            // Scene 2 needs the pig to be loaded. The pig is shown facing direction 2 at grandpa's
            // x and y, one unit past the door's z.
            if (itemState == 2 && this.stage.pig.isLoaded) {
                val pig = this.stage.pig
                pig.isVisible = true
                pig.direction = 2
                pig.isFlipX = false
                pig.worldX = this.grandpa.worldX
                pig.worldY = this.grandpa.worldY
                pig.worldZ = worldPositionXZ.components[1] + 1.0f
                pig.spineObject.isPlaying = true
                val rand = Random.Default
                // nextInt(3, 6) excludes 6, so the sound is pig3, pig4 or pig5. The delay passed
                // on is 120000 / 30 = 4000.
                val pigIndex = rand.nextInt(3, 6)
                val audioPath = "pig$pigIndex.ogg"
                val delay = (120_000f / 30f).toLong()
                (script as AnimationActions).arenaActor.sound.playPathDelayed(delay, audioPath, false, 1f)
                val trackName = listOf("scene/open_door", "scene/open_door2").random(rand)
                // The pig hides again when its door animation completes. It is paired with
                // grandpa's track when that exists, then updated by zero right after the animation
                // is set.
                val pigEntry = pig.spineObject.setAnimation(0, trackName, false, true)
                pigEntry.setTimeScale(script.timeScale)
                pigEntry.runOnComplete {
                    pig.isVisible = false
                }
                if (grandPaAction != null) {
                    (script as AnimationActions).trackPairs.add(Pair(grandPaAction, pigEntry))
                }
                pig.spineObject.update(0f)
            } else if (itemState == 3) {
                val grandma = this.stage.grandma
                grandma.direction = 2
                grandma.runScript(object : GrandmaBaseScript("pan") {

                    override fun doStart() {
                        this.addDelay(4100L)
                        grandma.isVisible = true
                        grandma.setWorldPositionXZ(
                            Vec2(worldPositionXZ.components[0] + 5.0f, worldPositionXZ.components[1] + 1.0f)
                        )
                        this.addPlay("door_open/pan")
                        this.startActivity()
                    }
                })
            }
            // Runs for every scene, after the home-in and door tracks have been started.
            this.stage.snowfall.playTrack("idle", 1.0f, true)
        }
    }

    // the cart ride (CartHorse): what ends his ride on the cart is shown nowhere, so nothing calls the callback (README)
    private var onDone: (() -> Unit)? = null

    fun setOnDone(callback: () -> Unit) {
        onDone = callback
    }

    // Door knock (VillageDoor.greetVisitor): how grandpa walks to the door and where "near" ends are shown nowhere: no walk, never near.
    fun comeToDoor() {}
    fun isNearDoor(): Boolean = false
}

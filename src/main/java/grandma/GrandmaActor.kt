package grandma

import app.animation.LegPair
import app.arena.AnimationAction
import app.arena.Arena
import app.arena.ScriptArenaActor as ArenaScript
import app.scene.walk.VillageLevel
import callback.Callback1
import app.geometry.BezierMath
import app.geometry.Vec2
import app.knitting.GrandmaMilkingScript
import app.mood.MoodCalculator
import app.random.RandomUtil
import app.thunder.Culture as WindDirection
import time.TimeUtils
import grandpa.BaseScene
import grandpa.GrandmaKnit
import home.scenes.HomeSceneLists.INSTANCE as HomeSceneLists
import rs.lib.mp.pixi.PointerEvent as RsMotionEvent
import village.AnimationActions
import village.GoTargetGrandpaTask
import village.VillageActor
import village.cow.Cow
import village.cow.CowWanderActivity
import village.sprite.ActorSettings
import app.village.VillageLandscape

class GrandmaActor(arena: Arena) : VillageActor(arena) {

    inner class GrandmaEntryState : AnimationActions.AnimationBuilder() {
        init {
            // Starts with the first home entry scene paired with grandma's "open_home_in"
            // animation.
            pendingAnim = Pair(HomeSceneLists.inSceneNames[0], "grandma/open_home_in")
        }

        override fun onComplete() {
            val anim = checkNotNull(pendingAnim)
            script.timeScale = 1f
            val track = script.actions.play(0, anim.first, false)
            val track2 = villageArena.snowfall.playTrack(anim.second, script.timeScale)
            // The track pair is recorded only when both tracks were created, so a missing
            // animation on either side leaves the list unchanged.
            if (track != null && track2 != null) {
                (script as AnimationActions).trackPairs.add(Pair(track, track2))
            }
            villageArena.snowfall.playTrack("idle", 1f, true)
        }
    }

    val villageHelper: MoodCalculator = MoodCalculator(getLandscape() as VillageLandscape)

    private var skinIndex = 0
    private var middleFactor = 0f
    private val leftFactor = .45f
    private val rightFactor = .6f
    val bucket = BucketActor(arena)

    init {
        this.name = "grandma"
        assetName = "grandma"
        atlasName = "grandma"
        extraAtlases = arrayOf("grandma.skel")
        boundsAnimation = "walk/0"
        // setTrackCount(1): VillageActor's track count is 1 already
        scale = 0.78124994f
        altSkinName = "rain"
        skinNames = arrayOf("russian", "american")
        stepSize = 70f
        pivotRadius = 17.187498f
        dropSize = 10.937499f
        defaultScale = 1.3f
        isInteractive = true
    }

    private val bucketActor: Cow
        get() = villageArena.getCow()

    public companion object {
        private val defaultSkins = arrayOf("swim")
    }

    private fun getSkinVariants(): MutableList<String> {
        // The wind direction chooses between the "american" and "russian" variants; "swim",
        // "winter" and "yoga" are always in the list.
        val list: MutableList<String> = when (getLandscape().context.cultureController.culture) {
            WindDirection.WEST -> mutableListOf("american", "swim", "winter")
            else -> mutableListOf("russian", "swim", "winter")
        }
        list.add("yoga")
        return list
    }

    /**
     * Loads the required assets and plays the prepared script with an optional callback.
     */
    fun playScript(script: ArenaScript, callback: Callback1<ArenaScript>? = null) {
        // The owner is set before loading so the script is bound to this actor when it runs inside
        // the street script.
        script.setOwner(this)
        loadAsync {
            resetScript()
            script.refresh()
            val street = Street()
            street.setOwner(this)
            street.addGoThenRun(script, callback)
            runScript(street)
        }
    }

    /**
     * Loads assets, then sends grandma to knit with the given [flags].
     */
    fun startKnitting(flags: Int) {
        loadAsync {
            val script = GoTargetGrandpaTask(GrandmaKnit.GrandmaKnitSpawner())
            goingActivity = "activity_knit"
            script.flags = flags
            // playScript loads assets again itself, so this path waits on two nested loadAsync
            // calls.
            playScript(script)
        }
    }

    /**
     * Loads assets, then plays a [GrandmaCoffeeScript] with the given [flags].
     */
    fun startIdle(flags: Int) {
        loadAsync {
            val script = GrandmaCoffeeScript()
            script.flags = flags
            playScript(script)
        }
    }

    /**
     * Loads grandma and cow assets, then places the cow and starts milking.
     *
     * [flags] is passed to the cow and milking actions.
     */
    fun startBucketWalk(flags: Int = 0) {
        loadAsync {
            resetScript()
            // Cow assets load only after grandma's assets, and the cow setup and milking run
            // inside that inner callback.
            bucketActor.loadAsync {
                bucketActor.resetScript()
                bucketActor.setLevelId(VillageLevel.VillageLevelId.BACKYARD)
                // The cow is placed at the cow start point, then moved to x -1 and 200 units
                // before its start depth.
                bucketActor.worldX = -1f
                bucketActor.worldZ = villageArena.levels.backyardLevel.baseY - 200f
                val bucketDir = 2
                bucketActor.direction = bucketDir
                bucketActor.activate()
                bucketActor.runScript(CowWanderActivity().apply {
                    this.flags = flags
                    addDelay(500L)
                })
                val script = GrandmaMilkingScript(this, bucketActor)
                script.rollMilkingParams()
                goingActivity = script.activityName
                stateMachine = script
                // The milking activity must be allowed for the cow; otherwise this fails before
                // any milking action runs.
                check(bucketActor.canHandleRequest(script.activityName))
                val seq = Street()
                val milking = script.GrandmaWaitForCowState()
                milking.flags = flags
                seq.runScript(milking)
                runScript(seq)
            }
        }
    }

    /**
     * Tapping grandma cycles through her skins.
     */
    private fun onTap(k: RsMotionEvent) {
        // Taps are ignored unless the arena is interactive.
        if (!arena.getContainer().isInteractive) return
        skinIndex++
        val list = getSkinVariants()
        // Index modulo the list size cycles through the skins; the list has five entries, so after
        // index 4 the next tap gives 0.
        skinIndex = skinIndex % list.size
        skinName = list[skinIndex]
        // Resetting to the setup pose keeps attachments from the previous skin from staying
        // visible.
        spineObject.skeleton.setToSetupPose()
    }

    /**
     * Runs a new [Street] script after restarting its timer.
     */
    private fun playHomeIntro() {
        val script: BaseScene = Street()
        script.restartTimer()
        runScript(script)
    }

    /**
     * Collects the milk bowl if it was taken out at most 15 minutes ago, then runs the home script.
     */
    fun collectMilk() {
        val takeoutTime = getLandscapeInfo().getTimestamp("milk_bowl_takeout_timestamp")
        val duration = TimeUtils.now() - takeoutTime
        // 900000 ms is 15 minutes; the bowl is collected only within that window after takeout.
        val milkTimeoutMs = 900000L

        if (duration <= milkTimeoutMs) {
            villageArena.getMilkBowl().loadBowl()
        }
        // The home intro runs whether or not the bowl was collected.
        loadAsync {
            playHomeIntro()
        }
    }

    /**
     * Returns true while a bench action or a coffee script is running.
     */
    fun isBusy(): Boolean {
        val script = this.script ?: return false
        // A bench script counts as busy only while its current action is a BenchActionScript.
        if (script is GrandmaBenchScript && listOf(GrandmaBenchScript.BenchActionScript::class).contains(script.processor.activeType)) {
            return true
        }
        if (script is GrandmaCoffeeScript) {
            return true
        }
        return false
    }

    override fun getEaseStartSpeed(): Float {
        return leftFactor
    }

    override fun getEaseEndFrom(): Float {
        return middleFactor
    }

    override fun getEaseEndTo(): Float {
        return rightFactor
    }

    /**
     * Returns the home exit scene for [trackIndex] and grandma's matching animation.
     */
    override fun getTrackAnim(trackIndex: Int): Pair<String, String> {
        // A track index of 1 selects the second exit scene; every other index uses the first.
        val animName: String = HomeSceneLists.outSceneNames[if (trackIndex == 1) 1 else 0]
        return Pair(animName, "grandma/open_home_out")
    }

    override fun onSkinApplied() {
        spineObject.setSlotColor4("shadow", villageArena.backdropColor)
        villageArena.setActorTrace(this, getLandscapeInfo().getBoolean("show_actor_trace"))
        val swim = ActorSettings()
        swim.leftAnchor = LegPair(10.8f * this.getScreenScale())
        swim.rightAnchor = LegPair(16.3f * this.getScreenScale(), 12.9f * this.getScreenScale())
        swim.minValue = 10
        swim.maxValue = 10
        swim.visible = true
        defaultAnimation = swim
        val run = ActorSettings()
        run.label = "run"
        run.scale = 3f
        setActiveAnimation(run)
    }

    override fun onStart() {
        if (skinName == null) {
            var skin = "winter"
            // Outside winter, the skin is random only when random skins are on and fixed skins are
            // off; otherwise it follows the wind direction.
            if (getLandscape().context.season.id != "winter") {
                if (getLandscape().context.settings.isRandomSkin && !getLandscape().context.settings.isFixedSkin) {
                    skin = RandomUtil.pickRequired(defaultSkins)
                } else {
                    skin = when (getLandscape().context.cultureController.culture) {
                        WindDirection.WEST -> "american"
                        else -> "russian"
                    }
                }
            }
            setSkinOverride(skin)
        }

        // Fails if no skin override is set, and at this point one was set above whenever the skin
        // name was null.
        skinName = checkNotNull(overrideSkin)
        spineObject.skeleton.setToSetupPose()
    }

    /**
     * Returns the playback rate for [animName]; "walk/end" falls back to its left or right variant.
     */
    override fun getAnimationRate(animName: String): Float {
        if (animName == "walk/end") {
            // The end rate is the trapezoid area between the ease start and end points at walk
            // speed.
            val rate = BezierMath.trapezoidArea(Vec2(getEaseEndFrom(), walkSpeed), Vec2(getEaseEndTo(), 0f))
            var name = animName
            // Falls back first to "walk/end_left" and then to "walk/end_right" when the skeleton
            // has no plain "walk/end" animation.
            if (!spineObject.state.hasAnimation(name)) {
                name = "walk/end_left"
            }
            if (!spineObject.state.hasAnimation(name)) {
                name = "walk/end_right"
            }
            return getSpeedAdjustedRate(name, walkSpeed * speedScale, rate) * 4f
        }
        return super.getAnimationRate(animName)
    }

    /** Distance animation [name] moves the actor with its eased speed curve of area [rate] (walk speed units), at [speed] instead of the walk speed. */
    private fun getSpeedAdjustedRate(name: String, speed: Float, rate: Float): Float =
        if (walkSpeed == 0f) 0f else rate / walkSpeed * speed * spineObject.state.getAnimationDuration(name)

    override fun doDispose() {
        bucket.dispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The tap listener is added on stage add and removed on stage remove, so a staged actor
        // holds exactly one subscription.
        onTap.addListener(::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.removeListener(::onTap)
    }

    override fun getHeadVariationType(): AnimationActions.AnimationBuilder {
        return GrandmaEntryState()
    }

    // the callback the grandpa actions hand her, replaced with a no-op when they end (GrandpaBase.onLeave, as the umbrella's); what fires it is shown nowhere
    private var callback: () -> Unit = {}

    fun setCallback(callback: () -> Unit) {
        this.callback = callback
    }
}

/**
 * Grandma's runner script: the scripts her actor plays are queued on it (playScript, the
 * milking walk); after its intro timer (playHomeIntro) a scene start follows, whose choice is shown
 * nowhere, so it starts none.
 */
class Street : BaseScene("grandma_street") {
    override fun onSceneStart() {
    }

    override fun createChildActors(): Array<AnimationActions> = emptyArray()
}

/*
 * Drives a wandering cat through a script command queue. On each idle it picks one next step: a
 * gift, bench or tree interaction, a UFO abduction, or a walk, possibly cut short at a stop
 * target. walkTarget persists between idles so an interrupted walk can resume. acceptActivity
 * handles outside requests by resetting the script and setting actionPending, which stops
 * onStepFinished from starting a new walk. A queued callback then places the cat and starts the
 * scene. The fight path loads a second cat body and sends both cats to their marks.
 */
package app.cat

import animal.BehaviorActivity
import animal.CatPose
import animal.GoTargetScript
import animal.StopTargetFinder
import app.arena.ArenaLayout
import app.arena.ArenaTarget
import app.arena.EventBus
import app.arena.InputResult
import app.knitting.CatFightScene
import app.knitting.CatPlayScene
import app.knitting.KnitCatScene
import app.physics2.WaitTaskCommand
import app.scene.walk.VillageLevel
import app.ufo.Ufo
import app.util.AdsState
import app.util.DirectionUtil
import report.ErrorReporter
import app.random.RandomSource
import time.TimeUtils
import app.village.StaticActor
import rs.core.p
import script2.Script

class CatWanderScript(cat: CatActor? = null) :
    CatBaseActivity("CatWander"),
    EventBus.Listener<EventBus.Event> {
    /**
     * Kept across onIdle calls while a stop target interrupts the walk. It is cleared when the
     * walk is queued directly, when an interaction wins, or in onStepFinished, because
     * startWalkToTarget raises an error if it is still set.
     */
    private var walkTarget: ArenaTarget? = null
    /**
     * Set by beginPendingAction and cleared by the callback it queues. While true, onStepFinished
     * does not start a walk.
     */
    private var actionPending = false
    private val interruptHandler = StopTargetFinder(this)

    /**
     * When no cat is passed, setCat is skipped here.
     */
    init {
        needsSetup = false

        if(cat != null) {
            setCat(cat)
        }
    }

    // MARK: - Fight

    fun beginCatFight() {
        // The callback below is added after this wait, so the fight set-up follows loading of the
        // second cat body.
        playCommand(WaitTaskCommand(catBody.createLoadTask()))

        addCallback { fight->
            if (catBody.isHidden()) {
                catBody.deactivate()
            }
            val fight2 = CatFightScene(getCat(), catBody)
            // When the flag is set, the main cat is activated and seated first, and both go-target
            // scripts stay put.
            val stiff = hasFlag(1)
            if(stiff) {
                getCat().activate()
                getCat().pose = CatPose.SIT
            }
            getCat().setGoingActivity("cat_fight")
            catBody.setGoingActivity("cat_fight")
            val levelId = getCat().levelIdValue
            val target = fight2.CatApproachAction()

            p("Before go to interaction.TargetCat1(), cat.levelId=$levelId, target.levelId=$target")
            // Anything still queued is only reported. Set-up continues regardless.
            if(!getProcessor().isEmpty()) {
                ErrorReporter.logError("no commands must be on stack here")
            }
            val goTarget1 = GoTargetScript(fight2.CatApproachAction())
            goTarget1.flags = getFlags()
            goTarget1.startAnimation = "cat_fight"
            goTarget1.setStayPut(stiff)
            enqueueCommand(goTarget1)

            // The second cat is placed at the fight's spot, facing the mirror of the fight
            // direction. It is then positioned from the side opposite its own facing.
            catBody.setLevelId(fight2.getCatPlacement())
            catBody.direction = DirectionUtil.mirrorDirection(fight2.direction)
            catBody.worldX = catBody.computeWorldX(DirectionUtil.mirrorDirection(catBody.direction))
            catBody.setSkinName("black")
            catBody.activate()
            val goTarget2 = GoTargetScript(fight2.CatRetreatAction())
            goTarget2.startAnimation = getEndAnimation()
            goTarget2.setStayPut(stiff)
            // The second cat runs its own script rather than going through this script's queue.
            catBody.runScript(goTarget2)
        }
    }

    // MARK: - Helpers

    fun getCatInteractions(): Ufo = getVillage().ufo

    private val catBody: CatActor
        get() = getVillage().catBody

    /**
     * A gift addressed to this cat's name takes priority. Otherwise the bench uses
     * chooseTargetInteraction, and the tree offers TargetCatTree only when it is available. The
     * return inside also exits findInteraction with null. Any other level gives null.
     */
    private fun findInteraction(): ArenaTarget? {
        val tv = getVillage().gifts.findGiftActor(getX2().name)
        if (tv != null) {
            val target = tv.createDropAction()
            target.setProvider { CatUnwrapGiftScene(tv) }
            return target
        } else {
             if(getCurrentLevelId() == VillageLevel.VillageLevelId.BENCH) {

                 return chooseTargetInteraction()
             } else if(getCurrentLevelId() == VillageLevel.VillageLevelId.TREE) {

                 return  TargetCatTree(this).also { if(!it.isAvailable()) return null }
             }
        }
        return null
    }


    override fun subscribeEvents() {
        getEventBus().subscribe("beware_road", this)
    }

    override fun attachListeners() {
        getEventBus().unsubscribeAll(this)
    }


    override fun onEvent(event: EventBus.Event) {
        if(logging || getArenaActor().isDebugTracks) {
            p("===" + getX2().name + ".onEvent(" + event.type + ")")
        }

        when(event.type) {
            "beware_road" -> {
            }
        }
    }

    /**
     * It always reports the step as handled. Without a pending action, it hides the cat, clears
     * walkTarget and starts a fresh walk.
     */
    override fun onStepFinished(): Boolean {
        if (actionPending) {
            return true
        }

        getCat().setVisible(false)
        walkTarget = null
        startWalkToTarget()

        return true
    }

    // MARK: - Placement

    private fun placeCatOrStart() {
        // A 50% coin places the cat at the edge of the current level. Otherwise its position is
        // reset and a backyard visitor may be spawned.
        val coin = RandomSource.Default.nextFloat()
        if (coin < 0.5f) {
            getCat().setLevelId(getVillageLevelMap().getCurrent().getLevelId())
            getCat().placeAtEdge()
            return
        }
        resetCatPosition()
        spawnBackyardVisitor()
    }

    fun resetCatPosition() {
        if (!getCat().isHidden()) {
            resetAnimation()
        }
        getCat().setVisible(true)
        // Random facing, 1 or 2.
        getCat().direction = RandomSource.Default.nextBoolean().let { left ->
            if (left) 1 else 2
        }
        getCat().setLevelId(getVillage().levels.getCurrent().getLevelId())

        // start on the bench if the bowl is attached and full, or grandma is on the bench
        val milkState = getVillage().getMilkBowl()
        // The bench check comes first, so when both apply, the bench wins over the fishing tree.
        if ((milkState.isBowlAttached() && milkState.hasMilk()) || getRunContext().getEventBus().hasEventOfType("grandma_bench")) {
            getCat().setLevelId(VillageLevel.VillageLevelId.BENCH)
        } else if(getRunContext().getEventBus().hasEventOfType("fishing")) {
            getCat().direction = 2
            getCat().setLevelId(VillageLevel.VillageLevelId.TREE)
        }
        // worldX must be set after the level is chosen, and worldZ after that, because Z is read
        // from the walk path at that x.
        getCat().worldX = getCat().computeWorldX(DirectionUtil.mirrorDirection(getCat().direction))

        getCat().worldZ = getCat().getWalkPath().getZ(getCat().worldX)
    }

    // MARK: - Idle LA

    fun startBenchCatIdle() {
        addCallback { onIdle ->
            placeCatOrStart()
        }
    }

    // LA

    fun spawnBackyardVisitor() {
        // Only in the backyard, with a 10% chance each call.
        if (getCurrentLevelId() == VillageLevel.VillageLevelId.BACKYARD) {
            if (RandomSource.Default.nextFloat() < 0.1f) {
                    enqueueCommand(GoTargetScript(CatInBootsScript.CatInBootsFactory(getCat().direction)))
            }
        }
    }

    // MARK: - UFO

    fun startUfoAbduction() {
        // UFO assets load before the pose reset callback and the abduction command.
        playCommand(WaitTaskCommand(getCatInteractions().createLoadTask()))
        addCallback { onUfo ->
            getCat().resetPose()
        }
        enqueueCommand(CatUfoAbduction.CatUfoAbductionFactory())
    }


    private fun beginPendingAction() {
        // Reset comes before the flag and callback, so the callback that clears actionPending is
        // queued ahead of whatever the caller adds next.
        resetScript()
        actionPending = true // do not automatically start a behavior activity
        addCallback { onCompleted ->
            actionPending = false
        }
    }

    /**
     * A cat that already has an activity state is rejected. A known activity whose level condition
     * fails falls through to PASS, as does any unknown activity. Accepting marks the cat, resets
     * the queue, adds the placement callback and enables the processor.
     */
    override fun acceptActivity(activityId: String): InputResult {
        if(getCat().hasActivityState()) return InputResult.REJECT

        when(activityId) {
            "cat_play_grandma" -> {
                if(getCat().levelIdValue == VillageLevel.VillageLevelId.TREE) {
                    val knit = getInteractions().getSceneInteraction() as CatPlayScene
                    getCat().setGoingActivity(activityId)
                    beginPendingAction()
                    addCallback { catOnBench->
                        playGrandmaTreeScript(knit, activityId, catOnBench)
                    }
                    getProcessor().isEnabled = true
                    return InputResult.ACCEPT
                }
            }
            "activity_knit" ->  {
                // accept only on the bench, or while the cat is invisible
                if(getCat().levelIdValue == VillageLevel.VillageLevelId.BENCH || !getCat().isVisible()) {
                    p("cat before play knit, cat.levelId=${getCat().levelIdValue}, cat.isVisible=${getCat().isVisible()}")
                    // Set here and cleared in placeCatOnBench once the cat is placed.
                    AdsState.running = true
                    val knit = getInteractions().getSceneInteraction() as KnitCatScene
                    getCat().setGoingActivity(activityId)
                    beginPendingAction()
                    addCallback { catOnBench->
                        placeCatOnBench(knit, activityId, catOnBench)
                    }

                    getProcessor().isEnabled = true
                    // The processor is unpaused as well as enabled.
                    processor.isPaused = false
                    return InputResult.ACCEPT
                }
            }
            else -> return InputResult.PASS
        }
        return InputResult.PASS
    }

    /**
     * An invisible cat is moved onto the bench and shown. check then throws IllegalStateException
     * if a visible cat is on another level. Leftover commands are logged with their descriptions
     * and the cat's script is reset before the knit walk starts.
     */
    private fun placeCatOnBench(knit: KnitCatScene, activityId: String, scripter: Script) {
        getProcessor().isEnabled = false
        if(!getCat().isVisible()) {
            getCat().setLevelId(VillageLevel.VillageLevelId.BENCH)
            getCat().direction = 2
            getCat().worldX = getCat().computeWorldX(1)
            getCat().setVisible(true)
        }

        AdsState.running = false

        check(getCat().levelIdValue == VillageLevel.VillageLevelId.BENCH) { "Cat changed level from bench unexpectedly, levelId=${getCat().levelIdValue}" }
        if(!getProcessor().isEmpty()) {
            val sb = ArrayList<String>()
            for(command in getProcessor().commands) {
                sb.add(command.describe())
            }
            val log = ErrorReporter.log
            log.put("commands", sb.joinToString(", "))
            log.logError("CommandProcessor is not empty")

            getCat().resetScript()
        }
        val goTarget = GoTargetScript(knit.KnitCatEntity())
        goTarget.startAnimation = activityId
        startCommand(goTarget)
    }

    private fun playGrandmaTreeScript(catPlay: CatPlayScene, activityId: String, catOnBench: Script) {
        getProcessor().isEnabled = false
        // Throws IllegalStateException if the cat has left the tree since the request was
        // accepted.
        check(getCat().levelIdValue == VillageLevel.VillageLevelId.TREE)
        val catt2 = GoTargetScript(catPlay.TreeSetupTask())
        catt2.startAnimation = activityId
        startCommand(catt2)
    }

    /**
     * Priority order: a full, available milk bowl; then grandma, once a random 10 to 100 seconds
     * (scaled by 1000 for the clock) have passed since the last walk; then an empty bowl after a
     * random 30 to 60 seconds since the last sit. Example: last walk 45 s ago and a draw of 30
     * gives 30000 < 45000, so grandma is chosen. Each call draws new thresholds.
     */
    private fun chooseTargetInteraction() : BehaviorActivity? {
        val targetInteraction = getVillage().getMilkBowl()

        if (getEventBus().hasEventOfType("milk_bowl") && targetInteraction.hasMilk()) {
            val milkTarget = TargetCatMilkBowl(this)
            if (milkTarget.isAvailable()) {
                return milkTarget
            }
        }

        if  (
            getEventBus().hasEventOfType("grandma_bench") &&
            TimeUtils.now() - getVillage().getCatTimes().getLastWalkTime() > RandomSource.Default.nextInt(10, 100) * 1000L) {
            return TargetCatGrandmaBench(this)
        }

        if (getEventBus().hasEventOfType("milk_bowl") && !targetInteraction.hasMilk()
            && (TimeUtils.now() - getVillage().getCatTimes().getLastSitTime() > RandomSource.Default.nextInt(30, 60) * 1000L)
        ) {
            return TargetCatMilkBowl(this)
        }

        return null
    }




    /**
     * Keeps the cat's facing but reverses it with a 10% chance, then walks on the current level.
     * Arrival may spawn a backyard visitor.
     */
    private fun startWalkToTarget() {
        val bank = getVillage().levels
        val levelId =  bank.getCurrent().getLevelId()
        var destination =  getCat().direction
        if (RandomSource.Default.nextFloat() < 0.1f) {
            destination = DirectionUtil.mirrorDirection(getCat().direction)
        }

        if (walkTarget != null) {
            error("walkTarget is $walkTarget")
        }
        startWalkTo(levelId, destination) {
             spawnBackyardVisitor()
        }
    }

    // MARK: - Idle
    private fun chooseIdleInteraction(): ArenaTarget {
        val cat = getCat()
        if(cat.levelIdValue == VillageLevel.VillageLevelId.BACKYARD) {
            val roof = CatRoofLifeScene.Factory()
            // The roof counts only when it lies ahead in the facing direction. Example: roof X
            // 500, cat x 300, sign +1 gives 200 > 0. Then a 20% chance applies.
            if (
                (roof.X - cat.worldX) * DirectionUtil.getSignOf(cat.direction)> 0f &&
                RandomSource.Default.nextFloat() < 0.2f
            ) {
                return roof
            }
        }
        if(cat.levelIdValue == VillageLevel.VillageLevelId.TREE) {
            val shake = TargetCatShakeTree(this)
            if (!getEventBus().hasEventOfType("tree_shake")
                &&
                RandomSource.Default.nextFloat() < 0.2f &&
                 shake.isMovingToward(getArenaActor())) {
                return shake
            }
        }

        // Half the time it tries a walk target. StaticActor is the fallback.
        if(RandomSource.Default.nextFloat() < 0.5f) {
            val target = findWalkTarget()
            if (target != null) {
                return target
            }
        }

        return StaticActor()
    }

    override fun onIdle() {
        // A hidden cat, or one not placed on a level yet (the wander's first idle), is put back.
        if (getArenaActor().isHidden() || getCat().levelIdValue == ArenaLayout.Id.undefined) {
            resetCatPosition()
            spawnBackyardVisitor()
        }
        // Still undefined after the reset means placement failed, so idling stops here.
        if (getCat().levelIdValue == ArenaLayout.Id.undefined) {
            throw IllegalStateException("level undefined")
        }
        val target = findInteraction()
        if (target != null && target.isAvailable()) {
            walkTarget = null
            val goTarget = GoTargetScript(target)
            // An interaction target runs exclusively.
            goTarget.setExclusive(true)
            enqueueCommand(goTarget)
            return
        }
        // The chance is the abduction rate times 0.1, for example rate 0.5 gives 5% per idle. It
        // also requires the cat in view and the UFO without an activity.
        if (RandomSource.Default.nextFloat() < getCatInteractions().getAbductionRate() * 0.1f
            && getVillage().isInView(getCat())
            && !getCatInteractions().hasActivityState()
        ) {
            getCatInteractions().setGoingActivity("catUfoAbduction")
            startUfoAbduction()
            return
        }
        var walkTarget = this.walkTarget
        if (walkTarget == null) {
            walkTarget = chooseIdleInteraction()
            this.walkTarget = walkTarget
        }
        // stop on the way if something interrupts the walk
        val stopTarget = interruptHandler.findStopTarget(walkTarget)
        if (stopTarget == null) {
            this.walkTarget = null
            enqueueCommand(GoTargetScript(walkTarget))
            return
        }
        // walkTarget stays stored here, so a later idle resumes toward it. A stop that completes
        // neither cancelled nor failed leads to a fight 10% of the time, otherwise an idle script.
        runCommand(GoTargetScript(stopTarget)) {
            if (!it.cancelled && !it.isFailed()) {
                if (RandomSource.Default.nextFloat() < 0.1f) {
                    beginCatFight()
                } else {
                    enqueueCommand(CatIdleScript())
                }
            }
        }
    }
}

/*
 * Grandpa's top-level wander scene, which chooses what he does next. On scene start there is a
 * small chance that it hands a scene script to the horse stage; when that script ends, grandpa
 * gets a fresh GrandpaWander. Otherwise runIdleChoice tries, in order: a gift to unwrap, joint
 * village scenes while grandma is hidden, a chicken action, a pig pursuit, three dog interactions,
 * and finally a randomized scene built by buildCompositeActor. It falls back to the timer if none
 * of these starts. Each dog interaction installs its scene as grandpa's stateMachine and
 * goingActivity, and the end callbacks clear both. onThink either starts a UFO abduction or queues
 * the intro and the timer.
 */
package grandpa

import app.arena.ArenaTarget
import app.knitting.DogEatsSausageScene as CatFeedScene
import app.knitting.DogSausageScript
import app.knitting.StickPlayBehavior
import app.physics2.WaitTaskCommand
import app.ufo.AbductionActivity
import app.ufo.Ufo
import garden.GardenController
import kotlin.random.Random
import rs.core.p
import scene.SceneScript
import scene.SceneScriptTask
import scene.SceneStage
import script2.Script
import app.scene.walk.VillageLevel.VillageLevelId
import village.AnimationActions
import village.GoTargetGrandpaTask
import village.dog.behavior.DogActor as DogSpot
import village.moroz.GiftActor

class GrandpaWander : BaseScene("grandpa_wander") {

    private fun getGrandpa() = actor as GrandpaActor

    fun getUfoState(): Ufo {
        return villageArena.ufo
    }

    override fun onSceneStart() {
        val horseScript = villageArena.horse.script
        // Busy unless the horse runs a SceneScript that has finished, so any other kind of horse
        // script always blocks the 5% branch.
        val busy = if (horseScript is SceneScript) !horseScript.isFinished() else true
        if (Random.nextFloat() < 0.05f && !busy) {
            getBench().resetScript()
            val bench = getBench()
            val schedule = SceneScript()
            val task = SceneScriptTask()
            task.setActor(getBench())
            task.start()
            schedule.add(task)
            // When the horse's schedule ends, runWanderScript starts a new wander on grandpa.
            bench.runScript(schedule, ::runWanderScript)
            return
        }
        runIdleChoice()
    }

    /**
     * Built fresh on each call. Repeated types differ only by their constructor argument, and
     * GrandpaArtist gets 0 or 1, drawn at this point.
     */
    override fun createChildActors(): Array<AnimationActions> {
        return arrayOf(
            GrandpaWorkout(0),
            GrandpaWorkout(1),
            GrandpaWorkout(2),
            GrandpaPullups(),
            GrandpaBench(0),
            GrandpaBench(3),
            GrandpaBench(1),
            GrandpaBench(2),
            GrandpaSceneOne(),
            GrandpaAppleTreeScene(),
            GrandpaWell(),
            GrandpaMowScene(),
            GrandpaSceneTwo(),
            GrandpaSceneThree(),
            GrandpaDiggingScene(),
            GrandpaSceneFour(),
            GrandpaArtist(Random.nextInt(2)),
            GrandpaSceneFive(),
            GrandpaSceneSix(0),
            GrandpaSceneSix(3),
            GrandpaSceneSeven(),
            SwimmingScene(),
            GrandpaDuckSwimmingScene(),
            GrandpaFishingScene(),
            GrandpaSceneEight(),
            GrandpaPigSleddingScene(),
            GrandpaSki(),
            GrandpaSceneNine(),
            GrandpaSceneTen()
        )
    }

    override fun onThink() {
        // The chance scales with the UFO's scriptScale: a scale of 1 gives 10%, and 0 disables it.
        // The arena must also allow abducting grandpa, and the UFO must not already have an
        // activity.
        if (Random.nextFloat() < (getUfoState().scriptScale * 0.1f) &&
            villageArena.canAbduct(getGrandpa()) &&
            !getUfoState().hasActivityState()) {
            // Start UFO abduction
            getUfoState().goingActivity = "ufoGrandpaAbduction"
            startUfoAbduction()
            return
        }
        addIntroAction()
        // the next scene starts once its timer has run (the intro ends at once: without it the queue refills on the spot, for ever)
        startTimer()
    }

    /**
     * Queued in this order: wait for the UFO load task, run the abduction with ufo/default as its
     * end animation, then a callback that clears the action tracks. After that come two reaction
     * animations and the intro.
     */
    fun startUfoAbduction() {
        addAction(WaitTaskCommand(getUfoState().createLoadTask()))
        val script = AbductionActivity("ufoGrandpaAbduction")
        script.endAnim = "ufo/default"
        runScript(script)
        addCallback(::cancelGrandpaActions)
        playAnimation("mini_scene/scratch_head")
        playAnimation("reaction/nevermind")
        addIntroAction()
    }

    private fun prepareItem(gift: GiftActor): ArenaTarget {
        val scene = gift.createDropAction()
        // The unwrap scene is created lazily through the provider, only when the drop action asks
        // for it.
        scene.setProvider { createTaskHandle(gift) }
        return scene
    }

    private fun createTaskHandle(gift: GiftActor) = GrandpaUnwrapGiftScene(gift)

    private fun findNamedTask(): ArenaTarget? {
        // Gifts are looked up by grandpa's actor name; a null name throws here.
        val gift = villageArena.characters.findGiftByVariant(actor.name!!)
        if (gift != null) {
            return prepareItem(gift)
        }
        return null
    }

    private fun getSpot(): DogSpot {
        return villageArena.dog
    }

    private fun getBench(): SceneStage {
        return villageArena.horse
    }

    private fun getGarden(): GardenController {
        return villageArena.pig
    }

    private fun runIdleChoice() {
        // Nothing is chosen while grandpa's mood is none or he is busy; only the timer restarts.
        if (!getGrandpa().mood.isNone && !getGrandpa().busyProperty.get()) {
            arenaActor.setAnimationOverride(null)
            val namedTask = findNamedTask()
            if (namedTask != null && namedTask.checkAvailable()) {
                runScript(GoTargetGrandpaTask(namedTask))
                return
            }
            val grandma = villageArena.grandma
            // The joint scenes run only while grandma is hidden. Each roll is independent, so
            // patty-cake gets 5%, swings 0.95 × 5% ≈ 4.75%, and so on down the chain.
            if (!grandma.isVisible) {
                if (Random.nextFloat() < 0.05f) {
                    villageArena.pattyCake()
                    return
                }
                if (Random.nextFloat() < 0.05f) {
                    villageArena.swings()
                    return
                }
                if (Random.nextFloat() < 0.05f) {
                    villageArena.photo()
                    return
                }
                // The 10% roll happens before the season check, so in other seasons it is drawn
                // and discarded.
                if (Random.nextFloat() < 0.1f && getSeason() == "winter") {
                    villageArena.snowball()
                    return
                }
            }
            if (Random.nextFloat() < 0.02f && getGrandpa().isChickenReady()) {
                runScript(getGrandpa().pickMostFrequentAction())
                return
            }
            if (Random.nextFloat() < 0.02f && !getGarden().isPlaying) {
                runScript(GrandpaPigPursuitScene())
                return
            }
            // Short-circuit chain: each 2% roll is separate, the tree is tried first, and a try
            // that returns false moves on to the next check.
            if ((Random.nextFloat() < 0.02f && tryTreeInteraction()) ||
                (Random.nextFloat() < 0.02f && tryRoadInteraction()) ||
                (Random.nextFloat() < 0.02f && tryMixedPlacementInteraction())) {
                return
            }
            // A null result means no scene was built, and the timer restarts instead.
            val autoRun = buildCompositeActor()
            if (autoRun != null) {
                p("Next script randomised for ${actor.name} id=${autoRun.scriptId}")
                autoRun.setActor(getActor())
                autoRun.refresh()
                runScript(autoRun)
                return
            }
            startTimer()
            return
        }
        startTimer()
    }

    private fun tryMixedPlacementInteraction(): Boolean {
        // The dog must be above the road or at the tree (always), on the bench (80%), or in the
        // backyard (10%).
        if (getSpot().levelIdValue == VillageLevelId.ABOVE_ROAD ||
            getSpot().levelIdValue == VillageLevelId.TREE ||
            (getSpot().levelIdValue == VillageLevelId.BENCH && Random.nextFloat() < 0.8f) ||
            (getSpot().levelIdValue == VillageLevelId.BACKYARD && Random.nextFloat() < 0.1f)) {
            val activity = CatFeedScene(getGrandpa(), getSpot())
            activity.randomizeSettings()
            // The scene is installed before the dog is asked; only an accepted request sets
            // goingActivity and starts the walk.
            getGrandpa().stateMachine = activity
            if (getSpot().canHandleRequest(activity.activityId)) {
                getGrandpa().goingActivity = activity.activityId
                // When the walk script ends, endGardenInteraction resets grandpa's activity and
                // clears his stateMachine.
                runScriptThen(GoTargetGrandpaTask(activity.GoWalk()), ::endGardenInteraction)
                return true
            }
        }
        return false
    }

    private fun endGardenInteraction(it: Script) {
        getGrandpa().resetActivity()
        getGrandpa().stateMachine = null
    }

    private fun tryTreeInteraction(): Boolean {
        // Same gate as the mixed check, but with no bench case and with the tree case lowered to
        // 80%.
        if (getSpot().levelIdValue == VillageLevelId.ABOVE_ROAD ||
            (getSpot().levelIdValue == VillageLevelId.TREE && Random.nextFloat() < 0.8f) ||
            (getSpot().levelIdValue == VillageLevelId.BACKYARD && Random.nextFloat() < 0.1f)) {
            val activity = StickPlayBehavior(getGrandpa(), getSpot())
            activity.randomizeSettings()
            getGrandpa().stateMachine = activity
            if (getSpot().canHandleRequest(activity.activityId)) {
                getGrandpa().goingActivity = activity.activityId
                // The stick is shown before the walk starts.
                activity.showStick()
                runScriptThen(GoTargetGrandpaTask(activity.GoWalk()), ::endTreeInteraction)
                return true
            }
        }
        return false
    }

    private fun endTreeInteraction(it: Script) {
        getGrandpa().resetActivity()
        getGrandpa().stateMachine = null
    }

    private fun tryRoadInteraction(): Boolean {
        // Only taken when the dog is above the road.
        if (getSpot().levelIdValue == VillageLevelId.ABOVE_ROAD) {
            val activity = DogSausageScript(getGrandpa(), getSpot())
            activity.randomizeSettings()
            getGrandpa().stateMachine = activity
            if (getSpot().canHandleRequest(activity.activityId)) {
                getGrandpa().goingActivity = activity.activityId
                runScriptThen(GoTargetGrandpaTask(activity.GoWalk()), ::endRoadInteraction)
                return true
            }
        }
        return false
    }

    private fun endRoadInteraction(it: Script) {
        getGrandpa().resetActivity()
        getGrandpa().stateMachine = null
    }

    private fun cancelGrandpaActions(it: Script) {
        actions.clearTracks()
    }

    private fun runWanderScript(it: Script) {
        // A cancelled schedule or a disposed grandpa stops the chain here; otherwise a fresh
        // wander runs and its timer restarts.
        if (!it.isCancelled && !getGrandpa().isDisposed) {
            val wander: BaseScene = GrandpaWander()
            getGrandpa().runScript(wander)
            wander.restartTimer()
        }
    }

    companion object {
    }
}

/*
 * Runs grandma's bench knitting, optionally together with the cat. onEnter must run first: it
 * resets grandma's position and queues the start animations unless flag 1 is set. It then creates
 * the KnitCatScene shared by grandma and the cat (through the lateinit field that onThink reads)
 * and installs it as grandma's state machine. While that scene has not reached FINISH, onThink
 * asks the cat to take the scene's activity and hands control to the interaction once both actors
 * share it. Otherwise onThink plays one default knitting loop and counts it, ending the session
 * after knitLimit is passed.
 */
package grandpa

import actor.actions.ClearAction
import app.arena.ArenaTarget
import app.knitting.KnitCatScene
import app.village.PetController as ArenaMoveToHouseFarm
import app.village.VillagerType
import app.cat.CatActor
import grandma.GrandmaBaseScript
import kotlin.random.Random
import script2.Script
import seating.SeatOffsets
import village.GoTargetGrandpaTask

class GrandmaKnit : GrandmaBaseScript("grandma_knit") {

    private var knitCounter = 0
    private lateinit var knitInteraction: KnitCatScene
    private var knitLimit = 10
    /**
     * Drawn once per instance at construction, so every ending of this session uses the same 50/50
     * choice between the fatality and normal end animations.
     */
    private var fatalityRoll = Random.nextFloat() < 0.5

    /**
     * The ending is queued in this order: the knit end animation, leaving the bench, a walk to a
     * snapped house target, then a ClearAction.
     */
    private fun finishKnitting() {
        addPlay(if (fatalityRoll) "bench/knitting/fatality" else "bench/knitting/end")
        addPlay("bench/end")
        val target = ArenaMoveToHouseFarm()
        target.snapped = true
        runScript(GoTargetGrandpaTask(target))
        addAction(ClearAction())
    }

    private fun getKnitBench(): CatActor {
        return villageArena.cat
    }

    override fun isWalkAnimAllowed(baseAnim: String): Boolean {
        return false
    }

    override fun onThink() {
        // The shared scene is driven only until it reports FINISH; after that every think falls
        // through to plain knitting.
        if (knitInteraction.state != KnitCatScene.State.FINISH) {
            val script = knitInteraction.activityName
            if (!getKnitBench().isActivityActive(script)) {
                getKnitBench().canHandleRequest(script)
            }
            // By this point grandma's own activity must already equal the scene's activity name;
            // any other value throws.
            if (grandma.activity != script) {
                throw IllegalStateException("Check failed.")
            }
            if (getKnitBench().activity == script) {
                setInteraction(knitInteraction)
                return
            }
        }
        addPlay("bench/knitting/default")
        // Pre-increment: with knitLimit 10, the default loop plays 11 times and the 11th triggers
        // finishKnitting.
        if (++knitCounter > knitLimit) {
            finishKnitting()
        }
    }

    override fun onEnter() {
        grandma.resetPosition()
        direction2 = 1
        if (!hasFlag(1)) {
            addPlay("bench/start")
            addPlay("bench/knitting/start")
        }
        knitInteraction = KnitCatScene(grandma, getKnitBench())
        grandma.stateMachine = knitInteraction
    }

    companion object {
    }

    /**
     * Places the spawn at node 34, shifted by grandma's seat offset, and gives each spawn a new
     * GrandmaKnit script.
     */
    class GrandmaKnitSpawner : ArenaTarget() {
        init {
            setNodeId(34)
            xOffset = SeatOffsets.getOffsets().getValue(VillagerType.GRANDMA)
            zOffset = 65f
            snapped = true
        }

        override fun createDefault(): Script = GrandmaKnit()
    }
}

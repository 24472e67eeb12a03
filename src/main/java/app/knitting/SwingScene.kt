/*
 * Runs a swing scene where grandpa pushes and grandma rides, with the orchard tree's swing spine
 * animating alongside. Grandma is hung on the tree's behind_trunk slot in onInject and taken off
 * in onPrepare or at her finish. Both think hooks bump the shared counter, so two ticks make one
 * step, and onEvenStep decides once per step whether this is the turn that switches to mega
 * swinging. Grandpa's SwingAnimTask commands set the tree's animation, while grandma plays her own
 * matching ones.
 */
package app.knitting

import actor.actions.ExitCommand
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.physics2.ActionRequest
import app.physics2.BarrierCommand
import app.scene.walk.VillageLevel
import app.village.PetController
import grandma.GrandmaActor
import grandma.GrandmaBaseScript
import grandpa.GrandpaActor
import grandpa.GrandpaBase
import kotlin.random.Random
import script2.Script
import village.GoTargetGrandpaTask
import village.trees.TreeActor

class SwingScene(
    val grandpa: GrandpaActor,
    val grandma: GrandmaActor,
) : ScriptedSceneBase(grandpa, grandma) {
    /**
     * True only on the one step equal to megaTurn. That step sets mega, which then stays set for
     * the rest of the scene.
     */
    private var nearMega: Boolean = false
    private var mega: Boolean = false
    val swingsName = "swings"
    var speed = 1
        private set
    private var levelId = VillageLevel.VillageLevelId.TREE
    private val swingNodeId = 8
    /**
     * The bound of nextInt is exclusive, so the scene finishes at step 3 to 14.
     */
    private val maxCount = Random.nextInt(3, 15)
    private var finishAnim = "swings/finish"
    private var finishMegaAnim = "swings/finish_mega"
    /**
     * Half the time the switch to mega comes at step maxCount / 2, otherwise never. A maxCount of
     * 9 gives step 4, and because maxCount is at least 3 the switch is never step 0.
     */
    private val megaTurn = if (Random.nextFloat() < 0.5f) maxCount / 2 else -1

    companion object

    private fun finishAnimName(): String = if (mega) "swings/finish_mega" else "swings/finish"
    private fun defaultAnimName(): String = if (mega) "swings/default_mega" else "swings/default"

    val swingSpine: TreeActor get() = arena.orchard.tree

    /**
     * Removes a leftover attachment of grandma from the tree and resets the tree's spine to idle.
     */
    override fun onPrepare() {
        if (swingSpine.hasAttachedActor(grandma)) {
            swingSpine.detachActor(grandma)
        }
        swingSpine.spineObject.setAnimation("idle")
    }

    override fun onInject() {
        arena.orchard.setSwing(true)
        finishAnim = "swings/finish"
        // Grandma's mega finish is picked here at random from two variants; the tree itself plays
        // swings/finish_mega in that case.
        finishMegaAnim = if (Random.nextBoolean()) "swings/finish_mega" else "swings/finish_mega2"
        swingSpine.attachActorToSlot(grandma, "behind_trunk", "behind_trunk", 0f, 0f)
    }

    /**
     * Grandpa's hook drives the tree: each branch queues a SwingAnimTask after a barrier, and the
     * finish step is checked before the mega transition.
     */
    override fun onThinkingA(s:ScriptArenaActor) {
        require(s is GrandpaBase)
        count += 1
        if (stepIndex == 0) {
            s.addCommand(BarrierCommand())
            s.addCommand(SwingAnimTask("swings/start"))
        } else if (stepIndex >= maxCount) {
            s.addCommand(BarrierCommand())
            if (mega) {
                s.addCommand(SwingAnimTask("swings/finish_mega"))
            } else {
                // setFinishAnim makes the tree play swings/finish whatever finishAnim holds.
                val a = SwingAnimTask(finishAnim)
                a.setFinishAnim("swings/finish")
                s.addCommand(a)
            }
            s.addCallback {
                s.arenaActor.resetActivity()
                s.extractAI()
            }
        } else if (nearMega) {
            s.addCommand(BarrierCommand())
            s.addCommand(SwingAnimTask("swings/default_to_mega"))
        } else {
            s.addCommand(BarrierCommand())
            s.addCommand(SwingAnimTask(defaultAnimName()))
        }
        return
    }

    override fun onThinkingB(s:ScriptArenaActor) {
        require(s is GrandmaBaseScript)
        count += 1
        if (stepIndex == 0) {
            s.addCommand(BarrierCommand())
            s.addCallback {
            }
            s.playOnce("swings/start")
        } else if (stepIndex >= maxCount) {
            s.addCommand(BarrierCommand())
            // When mega is set, grandma plays whichever mega finish onInject picked; otherwise she
            // plays the plain finish.
            s.playOnce(if (mega) finishMegaAnim else finishAnimName())
            s.addCallback {
                // Grandma leaves the tree slot before her activity is reset.
                swingSpine.detachActor(grandma)
                s.arenaActor.resetActivity()
                s.extractAI()
            }
        } else if (nearMega) {
            s.addCommand(BarrierCommand())
            s.playOnce("swings/default_to_mega")
        } else {
            s.addCommand(BarrierCommand())
            s.playOnce(defaultAnimName())
        }
        return
    }

    /**
     * The check holds because maxCount / 2 is below maxCount for every maxCount from 3 to 14; for
     * example, 3 gives 1.
     */
    override fun onEvenStep() {
        nearMega = megaTurn != -1 && stepIndex == megaTurn
        if (nearMega) {
            check(megaTurn < maxCount)
            mega = true
        }
    }

    /**
     * Grandma's spot at the swing node, with a z offset of -1. Its state sends her to a
     * PetController target if either actor drops the swing activity, and plays idle/0 once
     * grandpa's going activity is swings.
     */
    inner class SwingReturnTask : ArenaTarget() {
        init {
            setDirection(speed)
            setNodeId(swingNodeId)
            zOffset = -1f
            snapped = true
        }

        override fun createDefault(): Script = SwingReturnState(this@SwingScene)

        inner class SwingReturnState(private val scene: SwingScene) : GrandmaBaseScript("go") {
            override fun isWalkAnimAllowed(baseAnim: String): Boolean = false

            override fun onThink() {
                if (!actor.isActivityActive(scene.swingsName) || !scene.grandpa.isActivityActive(scene.swingsName)) {
                    val target: ArenaTarget = PetController()
                    target.snapped = true

                    val goTask: Script = GoTargetGrandpaTask(target)
                    runScript(goTask)
                    addCommand(ExitCommand())
                } else if (scene.grandpa.goingActivity != scene.swingsName) {

                } else {
                    playOnce("idle/0")
                }
            }

            override fun onExit() {
                actor.enterGoingActivity()
            }
        }
    }

    /**
     * Grandpa's spot at the same node, with a z offset of +1. His state leaves the same way,
     * starts the interaction while grandma's going activity is not swings, and otherwise scratches
     * his head.
     */
    inner class SwingPushTask : ArenaTarget() {

        init {
            setNodeId(swingNodeId)
            zOffset = 1f
            setDirection(speed)
            snapped = true
        }

        override fun createDefault(): Script = SwingPushState(this@SwingScene)

        inner class SwingPushState(private val scene: SwingScene) : GrandpaBase("grandpa_swings") {
            override fun isWalkAnimAllowed(baseAnim: String): Boolean = false
            override fun onThink() {
                if (!actor.isActivityActive(scene.swingsName) || !scene.grandma.isActivityActive(scene.swingsName)) {
                    val target: ArenaTarget = PetController()
                    target.snapped = true

                    val goTask: Script = GoTargetGrandpaTask(target)
                    runScript(goTask)
                    addCommand(ExitCommand())
                } else if (scene.grandma.goingActivity != scene.swingsName) {
                    addCallback {
                        setInteraction(scene)
                    }
                } else {
                    playOnce("mini_scene/scratch_head")
                }
            }

            override fun onExit() {
                actor.enterGoingActivity()
            }
        }
    }

    /**
     * On start, sets the tree's animation to finishAnim when one is given, else to the action's
     * own name. This keeps the tree in step with grandpa's queued actions.
     */
    inner class SwingAnimTask(animName: String) : ActionRequest(animName) {

        private var finishAnim: String? = null

        override fun onStart() {
            super.onStart()
            swingSpine.spineObject.setAnimation(this.finishAnim ?: this.animName)
        }

        fun setFinishAnim(anim: String): Unit {
            this.finishAnim = anim
        }
    }

}

/*
 * Runs a scripted play scene between grandma and the cat beside the tree level. Both think hooks
 * bump the shared counter, so two ticks make one step, and onEvenStep rerolls the random flags
 * once per step. Each tick queues a start, catch, end, fall or default animation, and catch and
 * end also queue the actor's reset. TreeSetupTask places the cat at the tree, and WalkToCatTask
 * brings grandma over and starts the interaction.
 */
package app.knitting

import actor.actions.ExitCommand
import actor.actions.SetAnimationFrameAction
import animal.BehaviorActivity
import animal.CatPose
import animal.GoTargetScript
import app.animation.SpineActor
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.cat.CatActor
import app.cat.CatBaseActivity
import app.physics2.BarrierCommand
import app.physics2.CallbackCommand
import app.physics2.RunScriptCommand
import app.scene.walk.VillageLevel
import app.tutorial.SkyEraserTutorial
import app.util.DirectionUtil
import app.village.PetController
import app.village.StaticActor
import grandma.GrandmaActor
import grandma.GrandmaBaseScript
import kotlin.random.Random
import script2.Script
import village.GoTargetGrandpaTask

class CatPlayScene(
    private val grandma: GrandmaActor,
    private val cat: CatActor,
) : ScriptedSceneBase(grandma, cat) {
    private var shouldFall: Boolean = false
    /**
     * Set only in onEvenStep and never cleared in this class; once true, both actors take the
     * catch branch on their next think.
     */
    private var caught = false
    val animName = "cat_play_grandma"
    /**
     * The upper bound of nextInt is exclusive, so the scene ends at step 4 to 9 unless a catch
     * comes first.
     */
    private val maxCount: Int = Random.nextInt(4, 10)

    companion object {
        private const val baseIndex = 0
    }

    private val treeLocation: VillageLevel
        get() = villageHolder.getLevel(VillageLevel.VillageLevelId.TREE)

    /**
     * X of graph node baseIndex shifted 100 to the left; a node at x 500 gives 400.
     */
    private val treeX: Float
        get() = localization.getNode(baseIndex).pos.components[0] - 100f

    override fun onPrepare() {
        cat.spineObject.setAttachment("mouth_slot", "")
    }

    /**
     * The callback is queued behind the closing animation and resets the actor's activity and
     * extracts its AI.
     */
    private fun scheduleFinish(script: ScriptArenaActor) {
        script.addCallback {
            script.arenaActor.resetActivity()
            script.extractAI()
        }
    }

    /**
     * Keyed by actor name: grandma gets the cat/bow prefix and the cat gets grandma/bow. getValue
     * throws NoSuchElementException for any other name.
     */
    private fun resolveAnimPrefix(actor: SpineActor): String =
        mapOf("grandma" to "cat/bow", "cat" to "grandma/bow").getValue(actor.requireName())

    /**
     * Branch order matters: a catch wins over reaching maxCount, and both win over a fall. Step 0
     * plays start with no barrier.
     */
    override fun onThinkingA(s: ScriptArenaActor) {
        require(s is GrandmaBaseScript)
        val animPrefix = resolveAnimPrefix(s.arenaActor)
        // The setter of count may run onEvenStep here, so the flags read below can change on this
        // very call.
        count += 1
        if (stepIndex == 0) {
            s.playAnimation("$animPrefix/start")
        } else if (caught) {
            s.addCommand(BarrierCommand())
            s.playOnce("$animPrefix/catch")
            scheduleFinish(s)
        } else if (stepIndex >= maxCount) {
            s.addCommand(BarrierCommand())
            s.playOnce("$animPrefix/end")
            scheduleFinish(s)
        } else if (shouldFall) {
            s.addCommand(BarrierCommand())
            s.playOnce("$animPrefix/" + (if (Random.nextFloat() < 0.5f) "fall" else "fall_laugh"))
        } else {
            s.addCommand(BarrierCommand())
            s.playOnce("$animPrefix/default")
        }
        return
    }

    override fun onThinkingB(s: ScriptArenaActor) {
        require(s is CatBaseActivity)
        val animPrefix = resolveAnimPrefix(s.arenaActor)
        count += 1
        if (stepIndex == 0) {
            s.cat.pose = CatPose.STAND
            s.playAnimation("$animPrefix/start")
        } else if (caught) {
            s.addCommand(BarrierCommand())
            s.playAnimation("$animPrefix/catch")
            // After the catch animation, this flips the cat, stands it beside the tree and gives
            // it the knite_1 attachment. It then queues a run script, followed by a callback that
            // resets the attachment.
            s.addCallback {
                cat.trackNames[0] = ""
                cat.direction = DirectionUtil.mirrorDirection(cat.direction)
                cat.pose = CatPose.STAND
                // With treeX 400 and a facing sign of 1, the cat lands at 550; with a sign of -1
                // it lands at 250.
                cat.worldX = treeX + DirectionUtil.getSignOf(cat.direction) * 150f
                cat.spineObject.setAttachment("mouth_slot", "knite_1")

                val goScript = GoTargetScript(StaticActor())
                goScript.animation = "run"

                s.processor.addPending(RunScriptCommand(goScript))

                s.processor.addPending(CallbackCommand {
                    cat.spineObject.setAttachment("mouth_slot", "")
                })
            }
            s.addCommand(ExitCommand())
            scheduleFinish(s)
        } else if (stepIndex >= maxCount) {
            s.addCommand(BarrierCommand())
            s.playAnimation("$animPrefix/end")
            scheduleFinish(s)
        } else if (shouldFall) {
            s.addCommand(BarrierCommand())
            s.playAnimation("$animPrefix/fall")
        } else {
            s.addCommand(BarrierCommand())
            s.playAnimation("$animPrefix/default")
        }
        return
    }

    /**
     * Runs once per step. From step 4 on, 10% of steps set caught and return without rerolling
     * shouldFall; otherwise shouldFall is rerolled at 20%.
     */
    override fun onEvenStep() {
        if (stepIndex > 3
                && Random.nextFloat() < 0.1f) {
            caught = true
            return
        }
        shouldFall = Random.nextFloat() < 0.2f
    }

    inner class TreeSetupTask : BehaviorActivity(VillageLevel.VillageLevelId.TREE) {
        init {
            x = treeX
            z = villageHolder.getLevel(getLevelId()).baseY
            setDirection(2)
            snapped = true
            isActive = true
        }

        override fun createDefault(): CatBaseActivity = TreeCatPlayState(this@CatPlayScene)

        inner class TreeCatPlayState(private val scene: CatPlayScene) : CatBaseActivity("CatPlay") {
            override fun onThink() {
                // If either actor leaves the activity, this state runs out (startActivity), as the knitting cat does.
                if (!scene.grandma.isActivityActive(scene.animName) || !cat.isActivityActive(scene.animName)) {
                    startActivity()
                } else {
                    // While both actors stay in the scene but grandma's current activity differs
                    // from it, the tutorial is attached unless flag 1 is set.
                    if (scene.grandma.activity != scene.animName && !hasFlag(1)) {
                        attachScript(SkyEraserTutorial())
                    }
                }
            }

            override fun onEnter() {
                cat.resetActivity()
            }

            override fun onExit() {
                cat.enterGoingActivity()
            }
        }
    }

    inner class WalkToCatTask : ArenaTarget() {

        init {
            setNodeId(baseIndex)
            xOffset = 0f
            // Offsets z so that the node's y plus the offset sits 1 above the tree level's baseY;
            // baseY 300 and node y 280 give 21.
            zOffset = treeLocation.baseY - localization.getNode(baseIndex).pos.components[1] + 1f
            setDirection(1)
            snapped = true
        }

        override fun createDefault(): Script = WalkToCatPlayState(this@CatPlayScene)

        inner class WalkToCatPlayState(private val scene: CatPlayScene) : GrandmaBaseScript("goCatPlay") {
            override fun isWalkAnimAllowed(baseAnim: String): Boolean = false
            // If the cat's going activity is already this scene, grandma holds an idle frame and
            // rechecks after 100. Otherwise she waits on its walk script and then starts the
            // interaction.
            override fun onThink() {
                if (!grandma.isActivityActive(scene.animName) || !scene.cat.isActivityActive(scene.animName)) {
                    playOnce("idle/45")
                    val target: ArenaTarget = PetController()
                    target.snapped = true

                    val goTask: Script = GoTargetGrandpaTask(target)
                    runScript(goTask)
                    addCommand(ExitCommand())
                } else if (scene.cat.goingActivity != scene.animName) {
                    runScript(Script.WaitForSubScript(scene.cat.walkScript))

                    addCallback {
                        setInteraction(scene)
                    }
                } else {
                    addCommand(SetAnimationFrameAction(grandma.idleAnimName()))
                    addDelay(100)
                }
            }

            override fun onExit() {
                grandma.enterGoingActivity()
            }
        }
    }
}

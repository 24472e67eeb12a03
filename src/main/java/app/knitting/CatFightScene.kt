/*
 * Scripts a two-cat fight. onEvenStep moves a shared state through IDLE, START, LOOP, FINAL and
 * END, and picks a weighted win path when LOOP ends. The two think callbacks take turns by the
 * parity of count: cat1 plays the start, loop and win scenes, and at END both cats are placed
 * relative to the captured start position and run off. Each then hands itself back through a
 * callback. The inner targets give each cat an activity, and each one cancels the other cat's
 * running script.
 */
package app.knitting

import actor.actions.CommandGo
import actor.actions.ExtractAiCommand
import actor.actions.SetModeCommand
import animal.CatPose
import animal.GoTargetScript
import app.arena.ArenaLayout
import app.arena.ScriptArenaActor as ArenaScript
import app.arena.ArenaTarget
import app.cat.CatActor
import app.cat.CatBaseActivity
import app.physics2.ActionRequest
import app.physics2.RunScriptCommand
import app.random.ActionSequence
import app.sound.SoundInstance
import app.tutorial.SkyEraserTutorial
import app.util.DirectionUtil
import script2.Script
import app.village.StaticActor

/**
 * State machine for a two-cat fight encounter.
 *
 * The scene alternates between START / LOOP / FINAL / END sub-phases,
 * randomly picking a win scene when the LOOP phase ends.
 */
class CatFightScene(
    val cat1: CatActor,
    val cat2: CatActor
) : ScriptedSceneBase(cat1, cat2) {

    companion object CatFightCompanion

    enum class CatFightState {
        IDLE,
        START,
        LOOP,
        FINAL,
        END
    }

    /**
     * This is the activity name that both inner tasks test with isActivityActive and compare with
     * goingActivity and activity.
     */
    val sceneName: String = "cat_fight"
    private var state: CatFightState = CatFightState.IDLE
    /**
     * Captured once at construction. All later offsets and target facings are based on this value,
     * not on the cat's current direction.
     */
    val direction = cat1.direction
    /**
     * Stays win_orange until the LOOP step picks a path. The END branches compare it against exact
     * string literals, so picked values must match them character for character.
     */
    private var winScenePath = "scene/cats_fight/win_orange"
    val startWorldX: Float = cat1.worldX
    /**
     * Assigned in onInject. onPrepare and the START branch both use it.
     */
    lateinit var soundFight: SoundInstance

    fun getCatPlacement(): ArenaLayout.BaseId = cat1.levelIdValue

    override fun onPrepare() {
        soundFight.onStop()
    }

    override fun onInject() {
        // cat2 stays hidden until its END branch, or until CatRetreatTask's onRetreatDone, makes
        // it visible.
        cat2.isVisible = false
        soundFight = arena.soundPool.loadSound("village/cat_fight.ogg")
        soundFight.play()
    }

    override fun onThinkingA(s: ArenaScript) {
        // Side A acts only on an odd count and side B only on an even one, and each increments
        // count, so the two alternate. For example, count 0 lets B act and becomes 1, then A acts
        // and it becomes 2.
        if (count % 2 != 0) {
            count++
            when (state) {
                CatFightState.START -> {
                    s.arenaActor.sound.playSound(soundFight, volume = 0.5f)
                    s.addAction(ActionRequest("scene/cats_fight/start"))
                }
                CatFightState.LOOP -> {
                    s.addAction(ActionRequest("scene/cats_fight/loop"))
                }
                CatFightState.FINAL -> {
                    s.addAction(ActionRequest(winScenePath))
                }
                CatFightState.END -> {
                    // For a black win or a draw, cat1 turns around and is moved ahead of the start
                    // in its new facing. For example, with startWorldX 1000 and a mirrored sign of
                    // -1, win_black gives 600 and a draw gives 828.
                    if (winScenePath == "scene/cats_fight/win_black" ||
                        winScenePath == "scene/cats_fight/win_draw"
                    ) {
                        cat1.direction = (
                            DirectionUtil.mirrorDirection(cat1.direction)
                        )
                        val xOffset = if (winScenePath == "scene/cats_fight/win_black") 400f else 172f
                        val newX = startWorldX + DirectionUtil.getSignOf(cat1.direction) * xOffset
                        cat1.worldX = newX
                        cat1.forceDirection = false
                        cat1.pose = CatPose.STAND
                        val walk = GoTargetScript(StaticActor())
                        walk.animation = "run"
                        s.add(RunScriptCommand(walk))
                        // cat1 is released only after the run script completes.
                        s.addCallback { finishFight(s, it) }
                    } else {
                        // On an orange win, cat1 stays where it is, stands idle and is handed back
                        // to the AI at once.
                        cat1.pose = CatPose.STAND
                        cat1.playAnimation("idle/default")
                        s.arenaActor.resetActivity()
                        s.extractAI()
                    }
                }
                else -> {}
            }
        }
    }

    override fun onThinkingB(s: ArenaScript) {
        if (count % 2 == 0) {
            count++
            if (state == CatFightState.END) {
                cat2.isVisible = true
                cat2.forceDirection = false

                // On a black win, cat2 keeps its own direction and is placed 120 units ahead of
                // the start.
                if (winScenePath == "scene/cats_fight/win_black") {
                    cat2.pose = CatPose.STAND
                    val xDist = 120f
                    val newX = startWorldX + DirectionUtil.getSignOf(cat2.direction) * xDist
                    cat2.worldX = newX
                    val walk = GoTargetScript(StaticActor())
                    walk.animation = "run"
                    s.add(RunScriptCommand(walk))
                } else {
                    // On an orange win, cat2 faces the same way as cat1. On a draw it faces the
                    // mirrored way. Its distance from the start is 239 or 235 units.
                    cat2.direction = (
                        if (winScenePath == "scene/cats_fight/win_orange") {
                            cat1.direction
                        } else {
                            DirectionUtil.mirrorDirection(cat1.direction)
                        }
                    )
                    val xDist = if (winScenePath == "scene/cats_fight/win_orange") 239f else 235f
                    val newX = startWorldX + DirectionUtil.getSignOf(cat2.direction) * xDist
                    cat2.worldX = newX
                    val walk = GoTargetScript(StaticActor())
                    walk.animation = "run"
                    s.add(RunScriptCommand(walk))
                }
                // Passes the scene itself, so the callback can reset cat2's script once the run
                // completes.
                s.addCallback { finishFightWithCutscene(s, this, it) }
            }
        }
    }

    /**
     * Advances one phase per even step, and END is terminal. Because the think callbacks read
     * state, each phase's scene is queued by the next matching think.
     */
    override fun onEvenStep() {
        when (state) {
            CatFightState.START -> {
                state = CatFightState.LOOP
            }
            CatFightState.LOOP -> {
                // winScenePath is chosen only here, from these weighted pairs, so FINAL and END
                // both see this single pick.
                val weightedOutcomes = arrayOf(
                    Pair(0.5f, "scene/cats_fight/win_orange"),
                    Pair(0.2f, "scene/cats_fight/win_black"),
                    Pair(0.2f, "scene/cats_fight/win_draw")
                )
                val seq = ActionSequence(*weightedOutcomes)
                winScenePath = seq.pick()
                state = CatFightState.FINAL
            }
            CatFightState.FINAL -> {
                state = CatFightState.END
            }
            CatFightState.END -> {}
            CatFightState.IDLE -> {
                state = CatFightState.START
            }
        }
    }

    private fun finishFight(o: ArenaScript, done: Script) {
        o.arenaActor.resetActivity()
        o.extractAI()
    }

    /**
     * Resets the activity, queues the AI extraction, finishes the script and then resets cat2's
     * script, in that order.
     */
    private fun finishFightWithCutscene(
        o: ArenaScript,
        c: CatFightScene,
        done: Script
    ) {
        o.arenaActor.resetActivity()
        o.addAction(ExtractAiCommand())
        o.finish()
        c.cat2.resetScript()
    }

    /**
     * Target at the fight start position, facing the start direction.
     */
    inner class CatApproachAction : ArenaTarget(
        startWorldX,
        getCatPlacement()
    ) {
        /**
         * The target is snapped and active at startWorldX, facing the captured direction.
         */
        init {
            this.setDirection(direction)
            this.snapped = true
            this.isActive = true
        }

        override fun createDefault(): Script {
            return CatApproachTask(this@CatFightScene)
        }

        inner class CatApproachTask(
            private val scene: CatFightScene
        ) : CatBaseActivity("CatFight") {

            override fun onThink() {
                // While either cat is outside this activity (the fight is over), this only walks to the target and then
                // runs out (startActivity), as the duets' states do: off screen that walk ends at once, so thinking again looped.
                if (!scene.cat1.isActivityActive(scene.sceneName)) {
                    add(RunScriptCommand(GoTargetScript(StaticActor())))
                    startActivity()
                    return
                }
                if (!scene.cat2.isActivityActive(scene.sceneName)) {
                    add(RunScriptCommand(GoTargetScript(StaticActor())))
                    startActivity()
                    return
                }
                // While cat2 is still heading into the scene, cat1 waits: it attaches the tutorial
                // unless flag 1 is set and returns, so the next think checks again.
                if (scene.cat2.goingActivity == scene.sceneName) {
                    if (!hasFlag(1)) {
                        attachScript(SkyEraserTutorial())
                    }
                    return
                }

                // A running script on cat2 (its wait's idle, not the retreat) is cancelled before cat1
                // sits down and the scene advances.
                val other = scene.cat2.getCurrentScript()
                if (other != null) {
                    if (other.isRunning && other !is CatRetreatAction.CatRetreatTask) {
                        other.cancel()
                    }
                }
                // Once cat1 sits, onApproachDone passes the scene to setInteraction.
                playPose(CatPose.SIT)
                addCallback { onApproachDone(scene, it) }
            }

            override fun onStart() {
                // Marks cat1 as entering its going activity when the task starts.
                scene.cat1.enterGoingActivity()
            }

            private fun onApproachDone(scene: CatFightScene, done: Script) {
                setInteraction(scene)
            }
        }
    }

    /**
     * Target 76 units ahead of the fight start position, facing back.
     */
    inner class CatRetreatAction : ArenaTarget(
        startWorldX + DirectionUtil.getSignOf(direction) * 76f,
        getCatPlacement()
    ) {
        /**
         * The target lies 76 units ahead of the start in the captured direction and faces the
         * other way. For example, start 1000 with sign +1 gives 1076, facing back toward 1000.
         */
        init {
            this.setDirection(DirectionUtil.mirrorDirection(direction))
            this.snapped = true
            this.isActive = true
        }

        override fun createDefault(): Script {
            return CatRetreatTask(this@CatFightScene)
        }

        inner class CatRetreatTask(
            private val scene: CatFightScene
        ) : CatBaseActivity("CatFight2") {

            override fun onThink() {
                // With both cats in the activity, this side only attaches the tutorial or cancels
                // cat1's running script (its wait's idle, not the approach). It never moves there.
                if (scene.cat1.isActivityActive(scene.sceneName) &&
                    scene.cat2.isActivityActive(scene.sceneName)
                ) {
                    // cat1 has not yet made the fight its current activity, so this side shows the
                    // tutorial and waits.
                    if (scene.cat1.activity != scene.sceneName) {
                        attachScript(SkyEraserTutorial())
                        return
                    }
                    val other = scene.cat1.getCurrentScript()
                    if (other != null) {
                        if (other.isRunning && other !is CatApproachAction.CatApproachTask) {
                            other.cancel()
                            return
                        }
                    }
                } else if (scene.cat2.isHidden) {
                    addCallback { onRetreatDone(scene, it) }
                    addAction(SetModeCommand("run"))
                    val go = CommandGo()
                    go.setEndAtTarget(true)
                    addAction(go)
                }
            }

            override fun onStart() {
                // CatApproachTask waits while cat2.goingActivity equals sceneName.
                scene.cat2.enterGoingActivity()
            }

            /**
             * Shows cat2 and forces its direction. The END branch of onThinkingB later clears
             * forceDirection.
             */
            private fun onRetreatDone(scene: CatFightScene, done: Script) {
                scene.cat2.isVisible = true
                scene.cat2.forceDirection = true
            }
        }
    }
}

/*
 * Plays a patty-cake clapping game between grandpa on side A and grandma on side B. On each turn
 * both sides queue a BarrierCommand and a ClapAction. The counter is bumped by both onThinking
 * methods and speeds the claps up through getScale. Once stepIndex reaches the random cycleLength,
 * both sides play the confused and consolation variants chosen by isConfused, then reset their
 * state and extract the AI. randomizeLayout picks the zone and repeatCount that GrandpaTarget and
 * GrandmaTarget use for placement.
 */
package app.knitting

import actor.actions.ExitCommand
import app.animation.AnimationData
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.physics2.BarrierCommand
import app.physics2.Command
import app.random.ActionSequence
import app.random.RandomUtil
import app.scene.walk.VillageLevel
import app.scene.walk.VillageLevel.VillageLevelId
import app.util.DirectionUtil
import app.village.PetController
import grandma.GrandmaActor
import grandma.GrandmaBaseScript
import grandpa.GrandpaActor
import grandpa.GrandpaBase
import kotlin.math.floor
import kotlin.random.Random
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import script2.Script
import village.GoTargetGrandpaTask

class PattyCakeScene(val grandpa: GrandpaActor, val grandma: GrandmaActor): ScriptedSceneBase(grandpa, grandma) {
    val pattyCakeAnim = "patty_cake"
    /**
     * Only 1 or 2, set by randomizeLayout; the targets use it as a direction, and its sign sets
     * grandma's side offset.
     */
    var repeatCount = 2
        private set

    private var zone = VillageLevelId.ABOVE_ROAD

    /**
     * Gives the graph node id both targets stand on: node 51 for TREE, node 0 for every other
     * zone.
     */
    private fun getRoadOffset(): Int = when (zone) {
        VillageLevelId.ABOVE_ROAD -> 0
        VillageLevelId.TREE -> 51
        else -> 0
    }

    /**
     * Clap time scale grows every two counter increments: with counter 6 and cycleLength 10,
     * floor(3)/10 + 1 = 1.3, and 1.3 times 1.5 gives 1.95; at counter 0 it is 1.5.
     */
    private fun getScale() = (floor(counter/2f)/cycleLength + 1) * 1.5f
    private fun playAnimation(actor: ScriptArenaActor, animation: String) {
        actor.addCommand(ClapAction(animation))
    }
    override fun onPrepare() {
        grandpa.pseudoZ = Float.NaN
        if (!grandpa.isPairedWith(grandma)) {
            grandpa.pairWith(grandma)
        }
    }

    override fun onThinkingA(it: ScriptArenaActor) {
        require(it is GrandpaBase)
        counter++
        if (stepIndex == 0) {
            // On the first step grandpa is set one below the scene actor's worldZ and walks to an
            // x offset of -75 from grandma.
            it.human.pseudoZ = actor.arenaActor.worldZ - 1
            it.playAnim("patty_cake/start")
            grandpa.approach(grandma, xOffset = -75f, zOffset = 0f)
            return
        }
        if (stepIndex >= cycleLength) {
            it.addCommand(BarrierCommand())
            playAnimation(it, confusedAnim)
            // After the confused animation the pair is paired again and grandpa's pseudoZ moves to
            // one above the scene actor's worldZ.
            it.callback { _ ->
                grandpa.pairWith(grandma)
                it.human.pseudoZ = actor.arenaActor.worldZ + 1
            }
            it.addCommand(BarrierCommand())
            // The non-confused ending passes a candy through CandyPassAction, whose event sets
            // grandpa's pseudoZ below the scene actor again; the confused ending only plays the
            // consolation animation.
            if (!isConfused) it.addCommand(CandyPassAction(consolationAnim))
            else it.playAnim(consolationAnim)
            it.callback { _ -> resetPseudoZ(it) }
            it.callback { _ -> finishTurn(it) }
            return
        }
        it.addCommand(BarrierCommand())
        playAnimation(it, "patty_cake/default")
    }

    override fun onThinkingB(it: ScriptArenaActor) {
        require(it is GrandmaBaseScript)
        counter++
        if (stepIndex == 0) {
            it.playAnim("patty_cake/start")
            return
        }
        if (stepIndex >= cycleLength) {
            it.addCommand(BarrierCommand())
            playAnimation(it, confusedAnim)
            if (isConfused) it.playAnim("patty_cake/laughter")
            it.addCommand(BarrierCommand())
            it.playAnim(consolationAnim)
            it.callback { _ -> finishTurnAgain(it) }
            return
        }
        it.addCommand(BarrierCommand())
        playAnimation(it, "patty_cake/default")
    }

    private fun resetPseudoZ(it: ScriptArenaActor) {
        it.arenaActor.pseudoZ = Float.NaN
    }

    private fun finishTurn(it: ScriptArenaActor) {
        it.arenaActor.resetState()
        it.extractAI()
    }
    /**
     * Drawn once per scene from 5 to 19 inclusive; every step at or past it takes the ending
     * branch.
     */
    private val cycleLength = Random.nextInt(5, 20)

    /**
     * True with probability 0.7 and fixed for the scene, so both sides and both target scripts
     * pick matching variants.
     */
    val isConfused = Random.nextDouble() < .7
    private val confusedAnim
        get() = if (isConfused) "patty_cake/confused" else "patty_cake/confused2"
    private val consolationAnim
        get() = if (isConfused) "patty_cake/consolation" else "patty_cake/consolation2"

    private fun finishTurnAgain(it: ScriptArenaActor) {
        it.arenaActor.resetState()
        it.extractAI()
    }


    private inner class CandyPassAction(private val animName: String): Command() {

        private fun handleCandyPassEvent(action: CandyPassAction, scene: PattyCakeScene, state: SpineAnimationState, trackIndex: Int, trackEntry: SpineTrackEntry, eventName: String) {
            // Only events reported with track index 5 are handled.
            if (trackIndex != 5) return
            if (eventName == "after_candy_pass") {
                action.script.arenaActor.pseudoZ = scene.actor.arenaActor.worldZ - 1
            }
        }

        override fun getName2() = "grandpaWin"

        override fun start() {
            // The animation does not loop and is set on track 0, and update2 waits on that same
            // track, so the command lasts as long as the animation.
            val track = script.actions.setAnimation(0, AnimationData(animName, false))
            track?.setListener { state, trackIndex, trackEntry, eventName ->
                handleCandyPassEvent(this@CandyPassAction, this@PattyCakeScene, state, trackIndex, trackEntry, eventName)
            }
        }

        override fun update2(dt: Float) {
            simpleStateUpdateWaitTrack(0, dt)
        }

    }


    private inner class ClapAction(private val animName: String): Command() {

        private fun handleClapEvent(action: ClapAction, state: SpineAnimationState, trackIndex: Int, trackEntry: SpineTrackEntry, eventName: String) {
            if (trackIndex != 5) return
            // The upper bound is exclusive, so x runs 1 to 9: clap plays clap1 to clap9,
            // clap_double plays clapd1 to clapd9, and other events play nothing.
            val x = Random.nextInt(1, 10)
            val soundName = if (eventName == "clap") "clap" + x
                else if (eventName == "clap_double") "clapd" + x
                else null
            if (soundName != null) action.script.arenaActor.sound.playOneShot(soundName)
        }

        override fun getName2() = "clap"

        override fun start() {
            // The time scale is read from getScale when the command starts, so a later turn never
            // claps slower than an earlier one.
            val track = script.actions.setAnimation(0, AnimationData(animName, false, timeScale = getScale()))
            track?.setListener { state, trackIndex, trackEntry, eventName ->
                handleClapEvent(this@ClapAction, state, trackIndex, trackEntry, eventName)
            }
        }

        override fun update2(dt: Float) {
            simpleStateUpdateWaitTrack(0, dt)
        }

    }

    fun getZoneLayer(): VillageLevel {
        return landscape.layout.getLevel(zone)
    }

    fun randomizeLayout() {
        // repeatCount is 1 or 2 with equal chance; the zone is drawn with weight 0.5 for
        // ABOVE_ROAD and 0.4 for TREE.
        this.repeatCount = if (Random.nextBoolean()) 1 else 2
        this.zone = ActionSequence(
            .5f to VillageLevelId.ABOVE_ROAD,
            .4f to VillageLevelId.TREE,
        ).pick()
    }


    inner class GrandmaTarget: ArenaTarget() {
        init {
            // Grandma faces the mirror of grandpa's direction and stands 83 units off, on the side
            // given by the sign of repeatCount; GrandpaTarget keeps an xOffset of 0.
            direction = DirectionUtil.mirrorDirection(repeatCount)
            nodeId = getRoadOffset()
            xOffset = DirectionUtil.getSignOf(repeatCount) * 83f
            // zOffset is the zone level's height minus the node's second coordinate, plus 1.
            zOffset = getZoneLayer().height - landscape.graph.findNode(nodeId).getPosition().coords[1] + 1

            snapped = true
        }

        override fun createDefault(): Script {
            return GrandmaPattyCakeScript(this@PattyCakeScene)
        }

        inner class GrandmaPattyCakeScript(private val scene: PattyCakeScene): GrandmaBaseScript("grandma-patty-cake") {
            /**
             * Refuses any base animation containing patty_cake, dance or idle and leaves the rest
             * to the base check.
             */
            override fun isBaseAnimAllowed(baseAnim: String): Boolean {
                if (baseAnim.contains("patty_cake") || baseAnim.contains("dance") || baseAnim.contains("idle")) return false
                return super.isBaseAnimAllowed(baseAnim)
            }

            override fun playScript() {
                // While both are still in the patty-cake animation, the script queues no walk or
                // exit. If grandpa's current animation is exactly pattyCakeAnim, grandma plays
                // idle/0; otherwise nothing is queued.
                if (arenaActor.isAnimating(scene.pattyCakeAnim) && scene.grandpa.isAnimating(scene.pattyCakeAnim)) {
                    if (scene.grandpa.currentAnimation == scene.pattyCakeAnim) {
                        playAnim("idle/0")
                    }
                    return
                }
                if (isConfusedNow()) {
                    playAnim("dance/happy/start")
                    playAnim("dance/happy/default")
                    playAnim("dance/happy/end")
                }
                val target = PetController().apply {
                    snapped = true
                }
                // The walk goes to the front of the queue, ahead of any dance queued above, and
                // ExitCommand goes last.
                addCommandFirst(GoTargetGrandpaTask(target))
                addCommand(ExitCommand())
            }

            override fun stop() {
                arenaActor.stopMoving()
            }

            private fun isConfusedNow() = scene.isConfused
        }
    }

    inner class GrandpaTarget: ArenaTarget() {

        init {
            nodeId = getRoadOffset()
            direction = repeatCount
            xOffset = 0f
            zOffset = getZoneLayer().height - landscape.graph.findNode(nodeId).getPosition().coords[1] + 1
            snapped = true
        }

        override fun createDefault(): Script {
            return GrandpaPattyCakeScript(this@PattyCakeScene)
        }

        inner class GrandpaPattyCakeScript(private val scene: PattyCakeScene): GrandpaBase("grandpa-patty-cake") {
            override fun isBaseAnimAllowed(baseAnim: String): Boolean {
                if (baseAnim.contains("patty_cake")) return false
                return super.isBaseAnimAllowed(baseAnim)
            }

            override fun playScript() {
                // If grandma is exactly in pattyCakeAnim, grandpa scratches his head; otherwise he
                // queues a callback to respond(scene).
                if (arenaActor.isAnimating(scene.pattyCakeAnim) && scene.grandma.isAnimating(scene.pattyCakeAnim)) {
                    if (scene.grandma.currentAnimation == scene.pattyCakeAnim) {
                        playAnim("mini_scene/scratch_head")
                    } else {
                        callback { respond(scene) }
                    }
                    return
                }
                // Only when isConfused is false does grandpa play a random animation from
                // GrandpaActor.idleAnimations.
                if (isNotConfused()) {
                    playAnim(RandomUtil.pickRequired(GrandpaActor.idleAnimations))
                }
                val target = PetController().apply {
                    snapped = true
                }
                addCommandFirst(GoTargetGrandpaTask(target))
                addCommand(ExitCommand())
            }

            override fun stop() {
                arenaActor.stopMoving()
            }
            private fun isNotConfused() = !scene.isConfused

        }
    }

    companion object
}

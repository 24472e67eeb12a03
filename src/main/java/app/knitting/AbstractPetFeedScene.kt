/*
 * Builds a scripted scene in which grandpa feeds or plays with the dog at a spot chosen from the
 * dog's level and a side. randomizeSettings picks the side and whether the stick-asking step
 * happens, and mode selects which branches addModeSequence (grandpa animations) and
 * addMainSequence (dog animations) append, so both must read the same mode. The ArenaTarget inner
 * classes place the actors: GoWalk sends grandpa, whose GoState waits for the dog before joining;
 * DogStartWalk sends the dog, which then runs SitDownState; ReturnWalk puts the dog back beside
 * the spot. Sequences shift the dog's worldZ around placeZ and hide or show props during the
 * hand-over.
 */
package app.knitting

import actions.FinishAction
import actor.actions.MoveAction
import actions.ResetAction
import actor.actions.SetModeCommand as SetAnimationAction
import actor.actions.SetAttachmentAction
import actor.actions.StayCommand as SetStateAction
import app.animation.AnimationData
import app.arena.ScriptArenaActor as ArenaScript
import app.arena.ArenaTarget
import app.random.RandomUtil
import app.physics2.PlayAnimationCommand
import app.physics2.BarrierCommand as SyncCommand
import app.geometry.Vec2
import grandpa.GrandpaActor
import grandpa.GrandpaBase
import village.dog.behavior.Dog
import village.dog.behavior.DogBaseActivity
import app.scene.walk.VillageLevel.VillageLevelId
import rs.lib.mp.spine.SpineTrackEntry
import script2.Script
import app.village.PetController as FallbackTarget
import app.village.StaticActor as RunTarget
import animal.CatPose as Pose
import app.util.DirectionUtil.getSignOf as directionSign
import app.util.DirectionUtil.mirrorDirection
import village.GoTargetGrandpaTask
import app.physics2.WaitScriptCommand
import kotlin.math.sign
import kotlin.random.Random

abstract class AbstractPetFeedScene(
    val activityId: String,
    val grandpa: GrandpaActor,
    val dog: Dog
): ScriptedSceneBase(grandpa, dog) {
    /**
     * Read fresh on every access, so it follows the dog's current level; placeZ and the walk
     * targets take their y or z values from its baseY.
     */
    val placeSpot get() = villageHolder.getLevel(placeType)
    val placeType get() = dog.levelIdValue
    // Spot index for the current place type and side
    protected val placeIndex: Int get() = when (placeType) {
        // Only side == 2 picks the first index; side 1 or any other value picks the second, and
        // level ids not listed map to node 0.
        VillageLevelId.ABOVE_ROAD -> if (side == 2) 23 else 1
        VillageLevelId.TREE -> if (side == 2) 8 else 49
        VillageLevelId.BENCH -> if (side == 2) 45 else 25
        VillageLevelId.BACKYARD -> if (side == 2) 11 else 30
        else -> 0
    }

    protected var flagged = false
    /**
     * Set by randomizeSettings; when true, grandpa's FEED branch adds the asking animation and the
     * dog's FEED branch adds a matching one-second wait, so each side gains one extra step.
     */
    private var askingForStick = false
    /**
     * Pairs each weight with a mode, hands the weights alone to RandomUtil.weightedIndex and
     * returns the mode at that index; the three weights are equal, and the result is not stored,
     * so the caller must assign it to mode.
     */
    protected fun pickMode(): FeedMode = arrayOf(
        0.5f to FeedMode.FEED,
        0.5f to FeedMode.SAUSAGE,
        0.5f to FeedMode.SAUSAGE_PACK
    ).let { it[RandomUtil.weightedIndex(FloatArray(it.size) { i -> it[i].first })].second }
    /**
     * Read by both addModeSequence and addMainSequence, so it has to be set before either script
     * is built and not change between the two.
     */
    protected var mode = FeedMode.FEED
    /**
     * The SAUSAGE branches raise the dog to placeZ + 1 before their steps and return it to placeZ
     * after; FEED instead drops the dog to placeZ - 1 inside addFeedSequence just before the
     * petting.
     */
    protected fun addModeSequence(s: ArenaScript) {
        when (mode) {
            FeedMode.FEED -> addFeedSequence(s)
            FeedMode.SAUSAGE -> {
                s.addCallback { stepForwardZ() }
                addSausageTurn(s)
                s.addCallback { resetZ() }
            }
            FeedMode.SAUSAGE_PACK -> {
                s.addCallback { stepForwardZ() }
                addDogWin(s)
                s.addCallback { resetZ() }

            }
        }
    }
    protected fun addMainSequence(s: ArenaScript) {
        when (mode) {
            FeedMode.FEED -> addDogStickPlay(s)
            FeedMode.SAUSAGE -> addSausagesEat(s)
            FeedMode.SAUSAGE_PACK -> addSausageEatVariant(s)
        }
    }
    /**
     * The whistle animation is added only when bit 1 of the script's flags is clear; its "snd"
     * event plays the sound.
     */
    protected fun addWhistle(s: ArenaScript) {
        s.add(SetStateAction(false))
        if (s.flags and 1 == 0)
            s.add(WhistleAnimationEvent("dog/whistle"))
    }
    protected fun addStandUp(s: ArenaScript) {
        s.add(SyncCommand())
        // Only the actor named "grandpa" clears its stay state here.
        if (s.actor.name == "grandpa")
            s.add(SetStateAction(false))
        s.resetAnimation()
        s.add(FinishAction())
    }
    /**
     * Runs only when bit 1 of flags is clear: after a 1_000 delay the dog stands, switches to
     * "walk" and, once the callback runs, heads for ReturnWalk.
     */
    protected fun addIdleWalkSequence(s: DogBaseActivity) {
        if (s.flags and 1 == 0) {
            s.addDelay(1_000)
            s.add(s.dog.poseActivity(Pose.STAND))
            s.add(SetAnimationAction("walk"))
            s.addCallback { ReturnWalk().applyTo(s.dog) }
        }
    }

    /**
     * Call before building sequences or targets, since placeIndex, the walk targets and the FEED
     * branches all read side and askingForStick.
     */
    fun randomizeSettings() {
        side = if (Random.nextBoolean()) 1 else 2
        askingForStick = Random.nextFloat() < 0.5f
    }

    /**
     * Targets the place node's x moved by scale toward the side's sign, facing away from side and
     * one unit below placeSpot.baseY; with scale at its default 0 the x is the node's own x.
     */
    inner class ReturnWalk: ArenaTarget(
        localization.getNode(placeIndex).pos.toFloatArray()[0] + directionSign(side) * scale,
        placeType
    ) {
        init {
            setDirection(mirrorDirection(side))
            snapped = true
            isActive = true
            z = placeSpot.baseY - 1
        }
    }
    /**
     * Sends grandpa to node placeIndex facing side; zOffset is baseY minus the node's y, so the
     * final z lines up with placeSpot.baseY.
     */
    inner class GoWalk: ArenaTarget() { init {
        setNodeId(placeIndex)
        zOffset = placeSpot.baseY - localization.getNode(placeIndex).pos.toFloatArray()[1]
        setDirection(side)
        snapped = true
    }
        inner class GoState: GrandpaBase("go") {
            override fun doStart() {
                // The else at the scratch_head call pairs with the inner if; the else that follows
                // pairs with the outer one, so the fallback walk and reset run only when either
                // actor lacks the activity.
                if (grandpa.isActivityActive(activityId) && dog.isActivityActive(activityId))
                    if (dog.lastActivityId == activityId)
                        playAnimation("mini_scene/scratch_head")
                    else {
                        add(WaitScriptCommand(dog.getCurrentScript()))
                        addCallback { checkGoTarget(this) }
                    }
                else {
                    runScript(GoTargetGrandpaTask(FallbackTarget().apply {
                        snapped = true
                    }))
                    add(ResetAction())
                }
            }
            /**
             * Runs after the dog's script ends; if the dog has since switched activity, no
             * interaction is set and the scene does not start for grandpa.
             */
            private fun checkGoTarget(a: GoState) {
                if (dog.activity == activityId)
                    a.setInteraction(this@AbstractPetFeedScene)
            }

            override fun doFinish() {
                grandpa.skateController.reset()
                grandpa.runEntryScript()
            }

            override fun isWalkAnimAllowed(baseAnim: String): Boolean = false
        }
        override fun createDefault(): Script = GoState()
    }
    /**
     * Order matters: optional ask, the big sausage hand-over, a SyncCommand, then the dog steps
     * behind before the petting plays.
     */
    private fun addFeedSequence(s: ArenaScript) {
        if (askingForStick)
            addStickPlayAsk(s)
        addBigSausageEat(s)
        s.add(SyncCommand())
        s.addCallback { stepBackZ() }
        s.addPlay("human/pet/pet_1")
    }
    private fun stepBackZ() { dog.worldZ = placeZ - 1 }
    private fun stepForwardZ() { dog.worldZ = placeZ + 1 }
    private fun resetZ() { dog.worldZ = placeZ }
    private fun addSausageTurn(s: ArenaScript) {
        s.add(SyncCommand())
        s.playAnimation("grandpa/eat/one_sosiska_turn")
        s.addCallback { runSausageAway(s) }
    }
    /**
     * Called from a callback, so these actions are appended while the script runs; RunTarget is
     * applied in a further callback so it comes after the attachment action.
     */
    private fun runSausageAway(s: ArenaScript) {
        s.add(SetAttachmentAction("mouth", "sosiska"))
        dog.mouth = village.dog.behavior.DogActor.MouthType.SAUSAGE
        dog.direction = mirrorDirection(dog.direction)
        dog.baseAnimation = ""
        dog.baseAnimation = "run"
        s.addCallback { RunTarget().applyTo(dog) }
    }
    private fun addDogWin(s: ArenaScript) {
        s.add(SyncCommand())
        s.playAnimation("grandpa/eat/dog_win")
        s.addCallback { walkDogAway(s) }
    }
    private fun walkDogAway(s: ArenaScript) {
        dog.direction = mirrorDirection(dog.direction)
        dog.baseAnimation = ""
        // The dog jumps 180 world units in its new, mirrored direction, then walks off the
        // viewport at its current z.
        dog.worldX += (180 * directionSign(dog.direction))
        s.add(SausageChainWalk(dog, Vec2(dog.getOffViewportWorldX(dog.direction), dog.worldZ)))
    }

    /**
     * The destination is stored relative to nav node 0; the looping chain on track 3 starts before
     * super.onStart, and onFinish replaces it on that same track with the non-looping "off"
     * animation.
     */
    private class SausageChainWalk(private val dogActor: Dog, dst: Vec2): MoveAction() {
        private var sausageChain: SpineTrackEntry? = null
        init {
            setDestination(dst - dogActor.arena.navGraph.getNode(0).pos)
            setSmooth(true)
        }
        override fun onStart() {
            dogActor.baseAnimation = "run"
            sausageChain = script.actions.play(3, AnimationData(
                name = "run/tracks/sausage_chain",
                isLoop = true
            ))
            super.onStart()
        }
        override fun onFinish() {
            super.onFinish()
            dogActor.spineObject.state.setAnimation(
                3, "run/tracks/sausage_chain_off", false)
        }
    }
    inner class WhistleAnimationEvent(animName: String): PlayAnimationCommand(animName) {
        init {
            onEvent = { if (it == "snd") playWhistleSound(it) }
        }
        private fun playWhistleSound(name: String) {
            actor.sound.loadSound("village/whistle_double.ogg", volume = 1.5f)
        }
    }
    private fun addStickPlayAsk(o: ArenaScript) {
        o.add(SyncCommand())
        o.addPlay("grandpa/stick_play/asking")
    }
    /**
     * Start animation, then the dog's mouth prop is hidden, then the end animation whose every
     * update swaps visibility.
     */
    private fun addBigSausageEat(o: ArenaScript) {
        o.add(SyncCommand())
        o.add(PlayAnimationCommand("grandpa/eat/big_sausage_start"))
        o.addCallback {
            clearDogFlag()
        }
        val c = PlayAnimationCommand("grandpa/eat/big_sausage_end")
        c.onUpdate = { updateSausageVisibility(o) }
        o.add(c)
    }
    private fun clearDogFlag() { dog.setMouthVisible(false) }
    // At 30 frames per second the sausage moves from grandpa to the dog at frame 20
    private fun updateSausageVisibility(o: ArenaScript) {
        // Example: trackTime 0.6 gives 18, so grandpa's prop stays and the dog's mouth is hidden;
        // 0.7 gives 21 and they swap. checkNotNull throws if track 0 has no entry.
        val frame = checkNotNull(o.arenaActor.trackEntries[0]).trackTime
        val dlt = (frame * 30).toInt()
        grandpa.skateController.isVisible = dlt < 20
        dog.setMouthVisible(dlt >= 20)
    }
    var side = 1
    override fun start() {
        super.start()
        // Hidden at start; updateSausageVisibility and moveGrandpaAside show it again.
        grandpa.skateController.isVisible = false
    }

    val placeX get() = localization.getNode(placeIndex).pos.toFloatArray()[0]
    var scale = 0f
    /**
     * With placeX 400 and a side sign of +1, a dog at worldX 500 gives sign(-50) = -1, so x
     * becomes 600; a dog at 600 gives +1 and keeps its own x. Exactly 150 past gives sign 0 and is
     * also moved.
     */
    inner class DogStartWalk: ArenaTarget() { init {
        x = dog.worldX
        z = dog.worldZ
        setLevelId(dog.levelIdValue)
        setDirection(mirrorDirection(side))
        snapped = true
        isActive = true
        val side = directionSign(side)
        val pos = placeX
        (dog.worldX - (pos + 150 * side)).toInt().sign.let { if (it != side) x = pos + 200 * side }
    }
        override fun createDefault(): Script? = SitDownState(this@AbstractPetFeedScene)
    }
    private fun addDogEatSausage(s: ArenaScript) {
        s.add(SyncCommand())
        s.playAnimation("dog/eat/sosiska")
        s.addCallback { moveGrandpaAside() }
        s.add(SetStateAction(false))
    }
    /**
     * With a side sign of +1, grandpa shifts by +75 on x and +15 on the second axis; a sign of -1
     * gives -75 and +15.
     */
    private fun moveGrandpaAside() {
        grandpa.skateController.setWorldPositionXZ(grandpa.getWorldPositionXZ() +
            Vec2(directionSign(side) * walkOffset.toFloatArray()[0], walkOffset.toFloatArray()[1]))
        grandpa.skateController.isVisible = true
    }
    val placeZ get() = placeSpot.baseY
    /**
     * The optional one-second wait mirrors grandpa's asking step when askingForStick is set.
     */
    private fun addDogStickPlay(o: ArenaScript) {
        if (askingForStick)
            addIdleWalk(o)
        addDogEatSausage(o)
        o.add(SyncCommand())
        o.playAnimation("dog/stick_play/pet_1")
    }
    fun addIdleWalk(o: ArenaScript) {
        o.add(SyncCommand())
        o.addDelay(1000)
    }
    private fun addSausagesEat(o: ArenaScript) {
        o.add(SyncCommand())
        o.add(SetStateAction(false))
        o.playAnimation("dog/eat/sosiskis")
    }
    private fun addSausageEatVariant(o: ArenaScript) {
        o.add(SyncCommand())
        o.add(SetStateAction(false))
        o.playAnimation("dog/eat/sosiskis2")
    }

    companion object {
        private val walkOffset = Vec2(75f, 15f)
    }
    protected enum class FeedMode {
        FEED, SAUSAGE, SAUSAGE_PACK
    }
}

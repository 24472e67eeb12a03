package app.knitting

import actions.FinishAction
import actor.actions.MoveAction
import actions.ResetAction
import actions.SetAnimationAction
import actor.actions.SetAttachmentAction
import actions.SetStateAction
import app.animation.AnimationData
import app.arena.ScriptArenaActor as ArenaScript
import app.arena.ArenaTarget
import chance.WeightedChoice
import app.physics2.PlayAnimationCommand
import app.physics2.BarrierCommand as SyncCommand
import app.geometry.Vec2
import grandpa.GrandpaActor
import grandpa.GrandpaBase
import pet.Dog
import village.dog.behavior.DogBaseActivity
import places.PlaceSpot
import rs.lib.mp.spine.SpineTrackEntry
import script2.Script
import targets.FallbackTarget
import targets.RunTarget
import animal.CatPose as Pose
import tasks.TargetTask
import util.directionSign
import app.util.DirectionUtil.mirrorDirection
import village.GoTargetGrandpaTask
import kotlin.math.sign
import kotlin.random.Random

/**
 * Scene where grandpa feeds the dog at its current location, in one of three feed modes, from one
 * of two sides.
 */
abstract class AbstractPetFeedScene(
    val activityId: String,
    val grandpa: GrandpaActor,
    val dog: Dog
): GrandpaDogScene(grandpa, dog) {
    val placeSpot get() = places.place(placeType)
    val placeType get() = dog.location
    // Spot index for the current place type and side
    protected val placeIndex: Int get() = when (placeType) {
        PlaceSpot.Type.ABOVE_ROAD -> if (side == 2) 23 else 1
        PlaceSpot.Type.TREE -> if (side == 2) 8 else 49
        PlaceSpot.Type.BENCH -> if (side == 2) 45 else 25
        PlaceSpot.Type.BACKYARD -> if (side == 2) 11 else 30
        else -> 0
    }

    protected var flagged = false
    private var askingForStick = false
    /**
     * All three modes carry weight 0.5, so each is picked with equal odds of one in three.
     */
    protected fun pickMode(): FeedMode = WeightedChoice(arrayOf(
        0.5f to FeedMode.FEED,
        0.5f to FeedMode.SAUSAGE,
        0.5f to FeedMode.SAUSAGE_PACK
    )).pick()
    protected var mode = FeedMode.FEED
    /**
     * The dog is moved one step forward in Z around the two sausage variants, so it draws in front
     * during the turn or win animation, then is put back.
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
    protected fun addWhistle(s: ArenaScript) {
        s.add(SetStateAction(false))
        // The whistle animation is skipped when bit 0 of the script flags is set; the state change
        // is still queued either way.
        if (s.flags and 1u == 0u)
            s.add(WhistleAnimationEvent("dog/whistle"))
    }
    protected fun addStandUp(s: ArenaScript) {
        s.add(SyncCommand())
        if (s.actor.name == "grandpa")
            s.add(SetStateAction(false))
        s.arenaActor.resetTracks()
        s.add(FinishAction())
    }
    protected fun addIdleWalkSequence(s: DogBaseActivity) {
        if (s.flags and 1u == 0u) {
            s.addDelay(1_000)
            s.setStartPose(Pose.STAND)
            s.add(SetAnimationAction("walk"))
            s.startChild(TargetTask(ReturnWalk()))
        }
    }

    /**
     * Side is 1 or 2 with equal odds, and the dog asks for a stick half the time.
     */
    fun randomizeSettings() {
        side = if (Random.nextBoolean()) 1 else 2
        askingForStick = Random.nextFloat() < 0.5f
    }

    /**
     * Target placed just off the place spot, shifted by scale toward the side's sign and facing
     * the mirrored side. Z sits one below the place so the dog draws behind it.
     */
    inner class ReturnWalk: ArenaTarget(
        landscape.spots.spot(placeIndex).position.toArray()[0] + directionSign(side) * scale,
        placeType
    ) {
        init {
            direction = mirrorDirection(side)
            isSnapped = true
            isActive = true
            z = placeSpot.worldZ - 1
        }
    }
    inner class GoWalk: ArenaTarget() { init {
        index = placeIndex
        // Ground Z is the place's world Z minus the spot's second coordinate.
        groundZ = placeSpot.worldZ - landscape.spots.spot(index).position.toArray()[1]
        direction = side
        isSnapped = true
    }
        inner class GoState: GrandpaBase("go") {
            override fun doStart() {
                // The scene only runs when both grandpa and the dog have this activity. If the
                // dog's last activity was this one, grandpa just scratches his head. Otherwise he
                // waits for the dog's script and then checks again.
                if (character.hasActivity(activityId) && dog.hasActivity(activityId))
                    if (dog.lastActivityId == activityId)
                        playAnimation("mini_scene/scratch_head")
                    else {
                        startChild(Script.WaitFor(dog.activityScript))
                        addCallback { checkGoTarget(this) }
                    }
                else {
                    startChild(GoTargetGrandpaTask(FallbackTarget().apply {
                        isSnapped = true
                    }))
                    add(ResetAction())
                }
            }
            private fun checkGoTarget(a: GoState) {
                // The activity starts only if the dog is still in this activity once its script
                // has ended.
                if (dog.currentActivityId == activityId)
                    a.startActivity(this@AbstractPetFeedScene)
            }

            override fun doFinish() {
                grandpaActor.skateController.resetAnimation()
                character.startIdle()
            }

            override fun canUseBaseAnimation(baseAnim: String): Boolean = false
        }
        override fun createScript(): Script = GoState()
    }
    /**
     * Feed mode: the optional stick ask, then the big sausage, then petting with the dog stepped
     * back so grandpa's hand draws in front.
     */
    private fun addFeedSequence(s: ArenaScript) {
        if (askingForStick)
            addStickPlayAsk(s)
        addBigSausageEat(s)
        s.add(SyncCommand())
        s.addCallback { stepBackZ() }
        s.addAnimation("human/pet/pet_1")
    }
    private fun stepBackZ() { dog.worldZ = placeZ - 1 }
    private fun stepForwardZ() { dog.worldZ = placeZ + 1 }
    private fun resetZ() { dog.worldZ = placeZ }
    private fun addSausageTurn(s: ArenaScript) {
        s.add(SyncCommand())
        s.playAnimation("grandpa/eat/one_sosiska_turn")
        s.addCallback { runSausageAway(s) }
    }
    private fun runSausageAway(s: ArenaScript) {
        s.add(SetAttachmentAction("mouth", "sosiska"))
        dog.setItem(Dog.Item.SAUSAGE)
        // The dog turns around and runs off with the sausage attached to its mouth, and its base
        // animation is cleared.
        dog.direction = mirrorDirection(dog.direction)
        dog.setBaseAnimation("")
        s.startChild(TargetTask(RunTarget()).apply {
            setMoveAnimation("run")
        })
    }
    private fun addDogWin(s: ArenaScript) {
        s.add(SyncCommand())
        s.playAnimation("grandpa/eat/dog_win")
        s.addCallback { walkDogAway(s) }
    }
    private fun walkDogAway(s: ArenaScript) {
        dog.direction = mirrorDirection(dog.direction)
        dog.setBaseAnimation("")
        // Shifting the dog 180 units in its new facing keeps the exit walk from starting inside
        // grandpa.
        dog.worldX += (180 * directionSign(dog.direction))
        s.add(SausageChainWalk(dog, Vec2(dog.exitX(dog.direction), dog.worldZ)))
    }

    private class SausageChainWalk(private val dogActor: Dog, dst: Vec2): MoveAction() {
        private var sausageChain: SpineTrackEntry? = null
        init {
            setDestination(dst - dogActor.landscape.spots.spot(0).position)
            setSmooth(true)
        }
        override fun onStart() {
            dogActor.setMoveAnimation("run")
            // Track 3 loops the sausage chain over the run. On finish, the same track switches to
            // the one-shot chain-off animation.
            sausageChain = actor.actions.play(3, AnimationData(
                name = "run/tracks/sausage_chain",
                isLooping = true
            ))
            super.onStart()
        }
        override fun onFinish() {
            super.onFinish()
            dogActor.spine.state.setAnimation(
                3, "run/tracks/sausage_chain_off", false)
        }
    }
    inner class WhistleAnimationEvent(animName: String): PlayAnimationCommand(animName) {
        init {
            // Only the "snd" event from the animation plays the whistle.
            setOnEvent { if (it == "snd") playWhistleSound(it) }
        }
        private fun playWhistleSound(name: String) {
            actor.aiModel.play("village/whistle_double.ogg", volume = 1.5f)
        }
    }
    private fun addStickPlayAsk(o: ArenaScript) {
        o.add(SyncCommand())
        o.addAnimation("grandpa/stick_play/asking")
    }
    private fun addBigSausageEat(o: ArenaScript) {
        o.add(SyncCommand())
        o.add(PlayAnimationCommand("grandpa/eat/big_sausage_start"))
        o.addCallback {
            clearDogFlag()
        }
        val c = PlayAnimationCommand("grandpa/eat/big_sausage_end")
        c.setOnUpdate { updateSausageVisibility(o) }
        o.add(c)
    }
    private fun clearDogFlag() { dog.setSausageVisible(false) }
    // At 30 frames per second the sausage moves from grandpa to the dog at frame 20
    private fun updateSausageVisibility(o: ArenaScript) {
        // Fails fast if track 0 has no entry while the end animation updates.
        val frame = checkNotNull(o.arenaActor.trackEntries[0]).trackTime
        val dlt = (frame * 30).toInt()
        grandpa.skateController.isVisible = dlt < 20
        dog.setSausageVisible(dlt >= 20)
    }
    var side = 1
    override fun finish() {
        super.finish()
        // The held sausage is hidden whenever the scene ends.
        grandpa.skateController.isVisible = false
    }

    val placeX get() = spots.spot(placeIndex).position.toArray()[0]
    var scale = 0f
    inner class DogStartWalk: ArenaTarget() { init {
        worldX = dog.worldX
        z = dog.worldZ
        levelId = dog.location
        direction = mirrorDirection(side)
        isSnapped = true
        isActive = true
        val side = directionSign(side)
        val pos = placeX
        (dog.worldX - (pos + 150 * side)).toInt().sign.let { if (it != side) worldX = pos + 200 * side }
    }
        override fun createScript(): Script? = SitDownState(this@AbstractPetFeedScene)
    }
    private fun addDogEatSausage(s: ArenaScript) {
        s.add(SyncCommand())
        s.playAnimation("dog/eat/sosiska")
        s.addCallback { moveGrandpaAside() }
        s.add(SetStateAction(false))
    }
    private fun moveGrandpaAside() {
        // Grandpa's held item is offset from him by walkOffset, mirrored in X by side.
        grandpa.skateController.worldPositionXZ = grandpa.worldPositionXZ +
            Vec2(directionSign(side) * walkOffset.toArray()[0], walkOffset.toArray()[1])
        grandpa.skateController.isVisible = true
    }
    val placeZ get() = places.place(placeType).worldZ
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

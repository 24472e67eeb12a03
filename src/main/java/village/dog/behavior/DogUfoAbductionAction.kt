/*
 * Runs a UFO abduction of the dog as two script sequences on one phase object: buildSequence
 * queues the UFO's animations and buildAbductionSequence the dog's, with each step behind a
 * barrier command. The finished flag links them, because the UFO's fly command sets it and that
 * cancels the dog's looping fly animation. skeletonMode picks whether the dog's spine layer is
 * loaded and attached or the actor is hidden. cleanup undoes the attachments.
 */
package village.dog.behavior

import actor.actions.CommandGo
import app.arena.ArenaActor
import app.arena.ScriptArenaActor
import app.geometry.Vec2
import app.geometry.Vec3
import app.level.LevelId
import app.physics2.PlayAnimationCommand
import app.physics2.BarrierCommand as WaitCommand
import app.physics2.WaitTaskCommand
import app.random.RandomSource
import script2.Script
import app.ufo.AbductionActivity
import app.ufo.AbductionPhase
import app.ufo.Ufo
import app.ufo.UfoActivity
import app.ufo.UfoFlyActor
import app.util.DirectionUtil
import rs.core.MpLogger

class DogUfoAbductionAction(ufo: Ufo, private val dog: Dog) : AbductionPhase(ufo, dog) {
    /**
     * Read by the cancel condition of the fly_1 loop.
     */
    private var finished = false
    /**
     * Random on each loadSettings call; true takes the spine-layer branch, false the
     * hide-and-reset branch.
     */
    private var skeletonMode = false
    /**
     * Overwritten in loadSettings; its sign offsets the fly animation, and its mirror becomes the
     * dog's facing.
     */
    private var direction = 2

    override fun loadSettings() {
        val random = RandomSource.nextBoolean()
        skeletonMode = random
        direction = DirectionUtil.getDefaultDirection()
    }

    override fun buildSequence(s: ScriptArenaActor) {
        // Throws IllegalArgumentException for any other activity type.
        require(s is UfoActivity)
        val activity = s
        val sactor = activity.arenaActor
        s.add(WaitCommand())
        s.playAnimation(path(sactor, "down"))
        s.add(WaitCommand())
        s.playAnimation(path(sactor, "idle_free"))
        s.add(WaitCommand())
        // Direction 2 picks "start"; any other value picks "start_right".
        val startAnimation = if (dog.direction == 2) "start" else "start_right"
        s.playAnimation(path(sactor, startAnimation))
        s.add(WaitCommand())
        s.playAnimation(path(sactor, "idle_up"))
        s.add(WaitCommand())
        s.playAnimation(path(sactor, "end"))
        s.add(WaitCommand())
        val command = UfoFlyActor(0.2f)
        command.setAnimation("fly/default_dog")
        command.setAnimationOffset(Vec3(DirectionUtil.getSignOf(direction).toFloat(), 0f, 0f))
        s.addOnFinish(command) {
            finished = true
        }
        // The UFO actor is hidden and paused first, then its activity is finished and its AI
        // extracted.
        s.addCallback { script -> finishAbduction(s, script) }
        s.addCallback { script -> exitAndRelease(s, script) }
    }

    override fun buildAbductionSequence(s: ScriptArenaActor) {
        require(s is AbductionActivity)
        val activity = s
        val sactor = activity.arenaActor

        activity.add(WaitCommand())
        activity.playAnimation(path(sactor, "down"))
        activity.add(WaitCommand())
        activity.playAnimation(path(sactor, "idle_free"))

        activity.add(WaitCommand())
        activity.playAnimation(path(sactor, "start_1"))
        // Runs between start_1 and start_2, so the dog hangs from the UFO's rope_end slot from the
        // second start animation on.
        activity.addCallback { script -> attachRopeEnd(this, script) }
        activity.playAnimation(path(sactor, "start_2"))
        activity.add(WaitCommand())

        activity.playAnimation(path(sactor, "idle_up"))
        activity.add(WaitCommand())
        activity.playAnimation(path(sactor, "end"))
        activity.add(WaitCommand())
        val flyCommand = PlayAnimationCommand(path(activity.arenaActor, "fly_1"), loop = true)
        flyCommand.setCancelCondition { finished }
        activity.add(flyCommand)
        if (skeletonMode) {
            initDogLayer(activity)
            applyTimeout(activity)
        } else {
            activity.addCallback { script -> hideAndResetActor(activity, script) }
            applyTimeout(activity)
        }
        // s and activity are the same object, so this release step runs after either branch's
        // steps.
        s.addCallback { script -> releaseAfterExit(s, script) }
    }

    private fun path(actor: ArenaActor, animation: String): String {
        // For example, a Ufo with "down" gives "abduction/dog/down" and a Dog gives
        // "scene/abduction/down"; any other actor throws IllegalStateException.
        val basePath = when (actor) {
            is Ufo -> "abduction/dog"
            is Dog -> "scene/abduction"
            else -> error("Unexpected actor ${actor.name}")
        }
        return "$basePath/$animation"
    }

    private fun applyTimeout(m: AbductionActivity) {
        // The timeout is 5000 ms when MpLogger.rd is set, otherwise 60000 ms.
        m.setTimeout(if (MpLogger.rd) 5000L else 60000L)
    }

    private fun initDogLayer(m: AbductionActivity) {
        // The spine layer's load task must complete before beginAbduction works on it.
        m.add(WaitTaskCommand(dog.spineActor.load()))
        m.addCallback { script -> beginAbduction(m, script) }
    }

    private fun beginAbduction(m: AbductionActivity, script: Script) {
        val p = this
        p.dog.direction = DirectionUtil.mirrorDirection(p.direction)
        p.dog.snapToEdge()
        p.dog.setLevelId(LevelId.ROAD)
        p.dog.setForceDirection(false)
        p.dog.setBaseAnimation("run")

        val spineActor = p.dog.spineActor
        spineActor.setVisible(true)
        spineActor.spineObject.isPlaying = true
        spineActor.setVisible(false)
        spineActor.setAnimation("default", true)
        // The layer joins the arena's spine root, then hangs on the dog's mouth slot; one offset
        // argument is −spineActor.scale / dog.scale, so scales 0.5 and 1 give −0.5.
        p.arena.spineRoot.addChild(spineActor)
        p.dog.setAttachSlots(arrayOf("mouth"))
        p.dog.spineObject.attachSkeletonToSlot(
            "mouth",
            "mouth",
            0f,
            -p.dog.spineActor.scale / p.dog.scale,
            0f,
            0f,
            0f,
            0f,
            0f,
            0f,
            true,
            p.dog.spineActor.spineObject
        )
        val command = CommandGo()
        command.setEndAtTarget(true)
        m.add(command)
    }

    private fun attachRopeEnd(p: DogUfoAbductionAction, script: Script) {
        val dog = p.dog
        // Offsets are rescaled from the dog's screen scale to the UFO's, and x is flipped by
        // directionSign; with origin at (0, 0) both offsets come out as 0.
        val offset = origin
        p.ufo.attachActorToSlot(
            dog,
            "rope_end",
            "rope_end",
            dog.directionSign * offset.toFloatArray()[0] * dog.screenScale / p.ufo.screenScale,
            offset.toFloatArray()[1] * dog.screenScale / p.ufo.screenScale
        )
    }

    private fun finishAbduction(o: ScriptArenaActor, script: Script) {
        // Same effect as hideAndResetActor: the arena actor is made invisible, unhidden and
        // paused.
        val s = o
        s.arenaActor.setVisible(false)
        s.arenaActor.setHidden(false)
        s.arenaActor.setPaused(true)
    }

    private fun hideAndResetActor(o: ScriptArenaActor, script: Script) {
        val s = o
        s.arenaActor.setVisible(false)
        s.arenaActor.setHidden(false)
        s.arenaActor.setPaused(true)
    }

    private fun releaseAfterExit(o: ScriptArenaActor, script: Script) {
        val s = o
        s.arenaActor.finishActivity()
        s.extractAI()
    }

    private fun exitAndRelease(o: ScriptArenaActor, script: Script) {
        val s = o
        s.arenaActor.finishActivity()
        s.extractAI()
    }

    /**
     * Removes the rope attachment only if present, then clears the mouth slot and detaches the
     * spine layer, reversing attachRopeEnd and beginAbduction.
     */
    override fun cleanup() {
        if (ufo.hasAttachedActor(dog)) {
            ufo.removeAttachedActor(dog)
        }
        dog.setAttachSlots(emptyArray())
        dog.spineObject.removeSkeletonFromSlot("mouth")
        dog.spineActor.removeFromParent()
    }

    open class DogUfoAbductionScene : AbductionActivity("dogUfoAbduction") {
        override fun setUp() {
            // Set before super.setUp() so the base setup sees it; for example, sign −1 and width 2
            // give −1735.8.
            offsetX = arenaActor.directionSign * arenaActor.width * 867.9f
            super.setUp()
        }

        override fun createAbductionPhase(): DogUfoAbductionAction {
            // Casts actor to Dog, so a non-Dog actor throws ClassCastException.
            return DogUfoAbductionAction(ufo, actor as Dog)
        }
    }

    companion object {
        private val ufoPosition = Vec2(-902f, 1622f)
        private val origin = Vec2(0f, 0f)
    }
}

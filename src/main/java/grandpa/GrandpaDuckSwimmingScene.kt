/*
 * Scripts a scene in which grandpa, as a duck, gets into the water, swims back and forth a random
 * number of times, then comes ashore and heads home. onStart saves the current animation profile,
 * sets up the splash actor and two sounds, and queues an approach (placed directly, running or
 * walking) that ends in a jump into the water. Each onThink call queues one more swim cycle until
 * swimsLeft reaches zero or grandpa is busy. After that it queues the exit sequence, which ends in
 * FinishTask. The inner commands share targetX, distanceToTarget and idleAnimation with the scene,
 * and each movement command overwrites the first two in its onStart.
 */
package grandpa

import actor.actions.IdleAction
import actor.actions.MoveAction
import app.animation.AnimationData
import app.animation.SpineActor
import app.arena.FinishTask
import app.geometry.Vec2
import app.geometry.Vec3
import app.physics2.Command
import app.physics2.DelayAction
import app.sound.SoundInstance
import kotlin.math.abs
import kotlin.math.sign
import kotlin.random.Random
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import village.sprite.ActorSettings

class GrandpaDuckSwimmingScene : GrandpaBase("grandpa_duck_swimming") {
    /**
     * Animation profile that was active when the scene started. onStop and DuckSetModeWalkAction
     * restore it.
     */
    private var defaultRunProfile: ActorSettings? = null
    /**
     * Set by the swim, slide and sit-back commands to node 18's x plus their offset. The sign of
     * distanceToTarget picks which comparison ends the command.
     */
    private var targetX: Float = 0f
    private var distanceToTarget: Float = 0f
    /**
     * Once a mode command sets this, getAnimationName returns it instead of the base animation.
     */
    private var idleAnimation: String? = null
    private lateinit var splashSound: SoundInstance
    private lateinit var duckSound: SoundInstance
    /**
     * Taken from grandpa.wellController in onStart, then positioned and played by DuckJumpAction
     * when the duck hits the water.
     */
    private lateinit var splash: SpineActor
    /**
     * nextInt excludes its upper bound, so the scene runs 4 to 8 swim cycles.
     */
    private var swimsLeft = Random.nextInt(4, 9)
    /**
     * Upper bound for the random pause after sitting back. For example, a mood of 0.5 gives (6 +
     * 4.5) * 1000 = 10500 ms.
     */
    private var runDurationMs = 0L

    /**
     * Queues one cycle: a swim to offset 850, a possible quack, and a flip to direction 1. Then,
     * with a 20% chance, a short swim to offset 450; otherwise a swim to 650 followed by an
     * optional slide, an optional sit-back with a pause and an optional quack. Each chance is
     * rolled independently.
     */
    private fun queueSwim() {
        add(DuckSwimAction(850f))
        val rnd = Random

        if (rnd.nextFloat() < 0.5f) {
            add(DuckQuackAction())
        }

        add(DuckFlipAction(1))

        if (rnd.nextFloat() < 0.2f) {
            add(DuckSwimAction(450f))
        } else {
            add(DuckSwimAction(650f))
            if (rnd.nextFloat() < 0.5f) add(DuckSlideAction(250f))
            if (rnd.nextFloat() < 0.5f) {
                add(DuckSitBackAction(850f))
                // The pause is drawn from 4000 ms up to, but not including, runDurationMs.
                val delay = random.nextLong(4000L, runDurationMs)
                add(DelayAction(delay))
            }
            if (rnd.nextFloat() < 0.5f) add(DuckQuackAction())
        }
    }

    /**
     * Turns to direction 1 only if needed, swims to offset 120, comes ashore and switches to the
     * walking profile. It then walks to node 2, idles and queues the home-in action with its
     * pending animation pair. FinishTask goes last so the scene ends only after all of these.
     */
    private fun queueExit() {
        if (grandpa.direction != 1) add(DuckFlipAction(1))
        add(DuckSwimAction(120f))
        add(DuckComeAshoreAction())
        add(DuckSetModeWalkAction())
        add(MoveAction(2))
        add(IdleAction())

        val homeInAction = GrandpaActor.HomeInAction(grandpa)
        homeInAction.isEnabled = false
        homeInAction.pendingAnim = Pair("duck/home_in", "open_home_in")
        add(homeInAction)
        add(FinishTask())
    }

    /**
     * Either queues the exit, or flips to direction 2 and queues one cycle. With swimsLeft = 4,
     * four calls queue cycles and the fifth queues the exit. A busy grandpa cuts the remaining
     * cycles short.
     */
    override fun onThink() {
        if (swimsLeft == 0 || grandpa.busyProperty.value) {
            queueExit()
            return
        }
        add(DuckFlipAction(2))
        queueSwim()
        swimsLeft--
    }

    override fun getAnimationName(dt: Float, loop: Boolean): String {
        val idleAnimation = idleAnimation
        if (idleAnimation != null) return idleAnimation
        return super.getAnimationName(dt, loop)
    }

    override val scale2: Float get() = actor.getScreenScale()

    /**
     * Stops both sounds and restores the saved profile. The lateinit sounds must already be
     * assigned by onStart, or reading them throws.
     */
    override fun onStop() {
        duckSound.onStop()
        splashSound.onStop()
        grandpa.setActiveAnimation(defaultRunProfile)
    }

    override fun onStart() {
        defaultRunProfile = grandpa.activeAnimation
        val model = grandpa.wellController
        model.loadAsync { model.addToLayer() }
        splash = model
        // runDurationMs is computed from the current mood before any swim cycle can use it as a
        // bound.
        runDurationMs = ((6 + grandpaController.getMood() * 9) * 1000).toLong()

        scriptCommands.inertiaMode = SpineActor.InertiaMode.INERTIA
        // Starts the actor at node 2, two units further in z, hidden until a mode command makes it
        // visible.
        val pos = navigation.getNode(2).pos
        getMainActor().worldX = pos.x
        getMainActor().worldZ = pos.y + 2f
        getMainActor().isVisible = false
        splashSound = spineRoot.soundPool.createSound("village/village_splash.ogg")
        splashSound.play()

        duckSound = spineRoot.soundPool.createSound("village/rubber_duck.ogg")
        duckSound.play()

        grandpa.setSkinOverride(grandpa.getNakedFlowersName())

        // Flag 1 skips the approach: the actor is placed at node 18's offset (200, 40) facing
        // direction 1 and quacks. Otherwise it runs (70%) or walks (30%) to node 18, and the run
        // ends in walk mode.
        if (hasFlag(1)) {
            placeAt(18, Vec2(200f, 40f))
            direction2 = 1
            add(DuckQuackAction())
        } else if (Random.nextFloat() < 0.7f) {
            // we will run for a while
            grandpa.resetPose()
            add(DuckSetModeRunAction())
            add(MoveAction(18, Vec2(-20f, 40f)))
            add(DuckSetModeWalkAction())
        } else {
            grandpa.resetPose()
            add(DuckSetModeWalkAction())
            add(MoveAction(18, Vec2(0f, 40f)))
        }

        // Queued after all three branches, so every start ends with the jump into the water.
        add(DuckJumpAction())
    }

    /**
     * Returns the same home-out pair whatever the index.
     */
    override fun getAnimForSlot(index: Int): Pair<String, String> {
        return Pair("duck/home_out", "open_home_out")
    }

    /**
     * Sit-back idle blends in over 0.8 s, and any home-out animation cuts in with no blend.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (next == "duck/swimming_idle2") return 0.8f
        if (next.contains("home_out")) return 0f
        return super.getTransitionTime(cur, next)
    }

    /**
     * The scene may end only when grandpa is not busy and the landscape is ready.
     */
    override fun canFinish(): Boolean = !grandpa.busyProperty.value && grandpa.isLandscapeReady

    /**
     * Picks the jump by whether track 0 is playing a run animation. The run jump adds 2 to x
     * velocity and splashes after frame 40; the water jump splashes after frame 70.
     */
    inner class DuckJumpAction : Command() {
        override fun getName(): String = "jump"
        private var splashed: Boolean = false
        private lateinit var trackEntry: SpineTrackEntry
        private var jumpFrame = 0

        fun isRunAnimation(): Boolean = arenaActor.trackNames[0].contains("run")

        override fun onStart() {
            trackEntry = checkNotNull(if (isRunAnimation()) {
                jumpFrame = 40
                scriptCommands.velocity = scriptCommands.velocity.plus(Vec3(2f, 0f, 0f))
                actions.play(0, AnimationData("duck/jump_after_run", false))
            } else {
                jumpFrame = 70
                actions.play(0, AnimationData("duck/jump_water", false))
            })
        }

        override fun update(dt: Float) {
            val frame = trackEntry.currentFrame
            // Track 0 now holds the jump itself, and "duck/jump_after_run" contains "run", so this
            // check still tells the two jumps apart. Ground force is suppressed only for
            // water-jump frames below 25.
            val scale = if (!isRunAnimation() && frame < 45 && frame < 25f) 0f else 1f
            scriptCommands.applyGroundForce(Vec2(scale * arenaActor.walkSpeed * arenaActor.speedScale, 0f), 2f, dt)

            // The splashed flag makes the splash and its sound happen once per jump, placed 50
            // units ahead of the actor.
            if (frame > jumpFrame && !splashed) {
                splashed = true
                splash.worldX = actor.worldX + 50f
                splash.worldY = 10f
                splash.worldZ = actor.worldZ - 1f
                actor.sound.playSound(splashSound)
                splash.isVisible = true
                splash.spineObject.state.clearTrack(0)
                splash.spineObject.state.setAnimation(0, "animation", false)
            }

            if (trackEntry.isComplete) finish()
        }
    }

    /**
     * Does nothing if already facing flipCount. Otherwise it plays the rotation and, when that
     * completes, sets the new direction and plays the rotation again with no mix. After the second
     * completion, finish is posted to the thread controller instead of being called inside the
     * completion callback.
     */
    inner class DuckFlipAction(private val flipCount: Int) : Command() {
        override fun getName(): String = "duckFlip"

        private fun playRotation() {
            direction2 = flipCount
            val entry = actions.setAnimation(0, AnimationData("duck/rotation", false, false, true))
            entry?.setMixDuration(0f)
            entry?.runOnComplete { scheduleFinish() }
        }

        private fun scheduleFinish() {
            app.util.Clock.threadController().post { finishFlip() }
        }

        private fun finishFlip() {
            finish()
        }

        override fun onStart() {
            if (direction2 == flipCount) {
                finish(); return
            }
            val entry = actions.play(0, AnimationData("duck/rotation", false))
            entry?.runOnComplete { playRotation() }
        }

        override fun update(dt: Float) {
            // Zero target force with a low factor slows any leftover drift during the turn.
            scriptCommands.applyGroundForce(Vec2(0f), 0.2f, dt)
        }
    }

    /**
     * Makes the actor visible, restores the saved profile and uses "duck/walk" as its idle
     * animation, finishing within the same start call.
     */
    inner class DuckSetModeWalkAction() : Command() {
        override fun getName(): String = "duckSetModeWalk"
        override fun onStart() {
            actor.isVisible = true
            grandpa.setActiveAnimation(defaultRunProfile)
            startWalking()
            idleAnimation = "duck/walk"
            finish()
        }
    }

    /**
     * Like walk mode, but it resets the pose, uses grandpa.movement as the profile and "duck/run"
     * as the idle animation.
     */
    inner class DuckSetModeRunAction() : Command() {
        override fun getName(): String = "duckSetModeRun"
        override fun onStart() {
            actor.isVisible = true
            actor.resetPose()
            grandpa.setActiveAnimation(grandpa.movement)
            idleAnimation = "duck/run"
            finish()
        }
    }

    /**
     * Clears the x and z velocity components, then plays the climb-out animation. While it plays,
     * the actor moves 33 units per second toward lower x. The command ends when track 0's entry
     * completes.
     */
    inner class DuckComeAshoreAction() : Command() {
        override fun getName(): String = "duckComeAshore"

        override fun onStart() {
            val velocity = scriptCommands.velocity
            val zero = Vec2(0f)
            velocity[0] = zero.x
            velocity[2] = zero.y
            actions.play(0, AnimationData("duck/get_out_of_water", false))
        }

        override fun update(dt: Float) {
            val current = spineObject.state.getCurrent(0)
            if (current?.animationName == "duck/get_out_of_water") {
                actor.worldX -= dt * 33f
            }

            val entry = arenaActor.trackEntries[0]
            if (entry != null && entry.isComplete) finish()
        }
    }

    inner class DuckQuackAction() : Command() {
        override fun getName(): String = "duckQuack"

        /**
         * Event index 5 named "snd" plays the quack sound, and event index 3 ends the command.
         */
        private fun onSpineEvent(state: SpineAnimationState, eventIndex: Int, entry: SpineTrackEntry, eventName: String) {
            if (eventIndex == 5 && eventName == "snd") actor.sound.playSound(duckSound)
            if (eventIndex == 3) finish()
        }

        override fun onStart() {
            checkNotNull(actions.play(0, AnimationData("duck/krya_krya", false))).setListener { state, eventIndex, entry, str -> onSpineEvent(state, eventIndex, entry, str) }
        }

        override fun update(dt: Float) {
            // Damps motion while quacking so the duck drifts to a stop.
            scriptCommands.applyGroundForce(Vec2(0f), 0.3f, dt)
        }
    }

    /**
     * Pushes along x with strength speedScale * 1.25 toward the target. For example, node x 100
     * and offset 850 give a target of 950; from worldX 300 the distance is +650, so the command
     * ends once worldX reaches 950 or more.
     */
    inner class DuckSwimAction(private val offsetX: Float) : Command() {
        override fun getName(): String = "duckSwim"

        override fun onStart() {
            targetX = navigation.getNode(18).pos.x + offsetX
            distanceToTarget = (targetX - actor.worldX)
            actions.play(0, AnimationData("duck/swimming", true))
        }

        override fun update(dt: Float) {
            scriptCommands.applyGroundForce(Vec2(arenaActor.speedScale * 1.25f * sign(distanceToTarget), 0f), 2f, dt)
            if (distanceToTarget > 0f && actor.worldX >= targetX) {
                finish()
            } else if (distanceToTarget < 0f && actor.worldX <= targetX) {
                finish()
            }
        }
    }

    /**
     * Applies no push, only damping. It ends on reaching the target or when x speed drops below
     * 0.1, whichever comes first.
     */
    inner class DuckSlideAction(private val offsetX: Float) : Command() {
        override fun getName(): String = "duckSlide"

        override fun onStart() {
            targetX = navigation.getNode(18).pos.x + offsetX
            distanceToTarget = (targetX - actor.worldX)
            actions.play(0, AnimationData("duck/swimming_idle", true))
        }

        override fun update(dt: Float) {
            scriptCommands.applyGroundForce(Vec2(0f), 0.3f, dt)
            if (distanceToTarget > 0f && actor.worldX >= targetX) {
                finish()
            } else if (distanceToTarget < 0f && actor.worldX <= targetX) {
                finish()
            } else if (abs(scriptCommands.velocity[0]) < 0.1f) {
                finish()
            }
        }
    }

    /**
     * Behaves like the slide but plays "duck/swimming_idle2", whose 0.8 s blend is set in
     * getTransitionTime.
     */
    inner class DuckSitBackAction(private val offsetX: Float) : Command() {
        override fun getName(): String = "duckSitBack"

        override fun onStart() {
            targetX = navigation.getNode(18).pos.x + offsetX
            distanceToTarget = (targetX - actor.worldX)
            actions.play(0, AnimationData("duck/swimming_idle2", true))
        }

        override fun update(dt: Float) {
            scriptCommands.applyGroundForce(Vec2(0f), 0.3f, dt)
            if (distanceToTarget > 0f && actor.worldX >= targetX) {
                finish()
            } else if (distanceToTarget < 0f && actor.worldX <= targetX) {
                finish()
            } else if (abs(scriptCommands.velocity[0]) < 0.1f) {
                finish()
            }
        }
    }

    companion object
}

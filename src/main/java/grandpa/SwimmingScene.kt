/*
 * Scripts grandpa swimming. onStart picks one of three ways into the water (placed directly, run
 * out of home, or walk and test the water), and each ends with a jump. Each onThink then queues
 * either a round of surfacing, swimming and diving, or, once cycleCount is used up, the sequence
 * that brings him ashore and ends with FinishTask. The inner Command classes drive animations on
 * track 0 and finish when that track's entry completes. They also move the shared splash and
 * splashLoop actors to follow him. The active animation profile is saved in onStart and restored
 * in onFinish.
 */
package grandpa

import actor.actions.CommandGo
import actor.actions.IdleAction
import actor.actions.MoveAction
import actor.actions.SetModeCommand as ShowcaseItemSource
import actor.actions.WaitAction
import app.animation.AnimationData
import app.animation.SpineActor
import app.arena.FinishTask
import app.geometry.Vec2
import app.geometry.Vec3
import app.physics2.Command
import app.physics2.DelayAction
import app.sound.SoundInstance
import kotlin.math.sign
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry
import village.sprite.ActorSettings

class SwimmingScene : GrandpaBase("grandpa_swimming") {
    /**
     * nextInt's upper bound is exclusive, so this is 2, 3 or 4. Starting at 3, the first three
     * onThink calls queue idle rounds and the fourth queues the entry sequence.
     */
    private var cycleCount: Int = Random.nextInt(2, 5)

    /**
     * Captured in onStart and handed back to grandpa in onFinish; stays null if onStart never ran.
     */
    private var defaultRunProfile: ActorSettings? = null

    /**
     * Assigned in onStart; as lateinit properties, reading either one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var splash: SpineActor
    lateinit var splashLoop: SpineActor
    private lateinit var splashSound: SoundInstance


    /**
     * Two dive rounds. Each waits a delay from 3000 to 4999, surfaces, idles 1000 to 4999, swims
     * and dives. The first round surfaces at depth 2 and swims with offset 550; the second uses
     * depth 1 and offset 120.
     */
    private fun add_IdleSequence() {
        add(DelayAction(random.nextLong(3000L, 5000L)))
        add(SurfaceAction(2))
        add(IdleSwimAction(random.nextInt(1000, 5000)))
        add(SwimAction(550))
        add(DiveAction())
        add(DelayAction(random.nextLong(3000L, 5000L)))
        add(SurfaceAction(1))
        add(IdleSwimAction(random.nextInt(1000, 5000)))
        add(SwimAction(120))
        add(DiveAction())
    }

    /**
     * Surfaces once more, climbs out, resets the pose, goes to node 2, homes in snapped and ends
     * the scene with FinishTask.
     */
    private fun add_EntrySequence() {
        add(DelayAction(500))
        add(SurfaceAction(1))
        add(ComeAshoreAction())
        addCallback { grandpa.resetPose() }
        add(CommandGo(2))
        add(IdleAction())
        add(GrandpaActor.HomeInAction(grandpa).also { it.snapped = true })
        add(FinishTask())
    }

    override fun onThink() {
        if (cycleCount == 0) {
            add_EntrySequence()
            return
        }

        add_IdleSequence()
        cycleCount--

    }

    override fun weight(): Float {
        return super.weight()
    }

    override fun onFinish() {
        grandpa.setActiveAnimation(defaultRunProfile)
    }

    override fun onStart() {
        defaultRunProfile = grandpa.activeAnimation
        // Inertia mode is set first, so the velocity and ground force the later actions use act
        // under it.
        scriptCommands.inertiaMode = SpineActor.InertiaMode.INERTIA

        splash = grandpa.wellController
        // Each effect actor is added to its layer only from its load callback, after its skeleton
        // has loaded.
        grandpa.wellController.loadAsync { grandpa.wellController.addToLayer() }

        splashLoop = grandpa.fishController
        grandpa.fishController.loadAsync { grandpa.fishController.addToLayer() }

        // The node position is a Vec2, so its y becomes the actor's worldZ, offset by 2.
        val spawnPoint = navigation.getNode(2).pos


        actor.worldX = spawnPoint.x
        actor.worldZ = spawnPoint.y + 2
        // Kept hidden; on the run-out path, HomeRunOutAction makes him visible again.
        actor.isVisible = false

        splashSound = spineRoot.soundPool.createSound("village/village_splash.ogg")

        grandpa.setSkinOverride(grandpa.getNakedFlowersName())

        // Three ways in: with flag 1, he is placed at node 18; otherwise nextFloat, which lies in
        // [0, 1), sends 70% of starts through the run out of home, and the rest walk over and test
        // the water.
        if (hasFlag(1)) {
            placeAt(18, Vec2(0f, 40f))
            setDepth(2)
        }
        else if (Random.nextFloat() < 0.7f) {
            add(IdleAction())
            add(PrepareAction())
            add(HomeRunOutAction())

            add(ShowcaseItemSource("run"))

            // The movement profile is applied only around the MoveAction and is swapped back to
            // the saved profile right after it.
            addCallback { grandpa.setActiveAnimation(grandpa.movement) }
            add(MoveAction(18, Vec2(-20f, 40f)))
            addCallback { grandpa.setActiveAnimation(defaultRunProfile) }

            add(ShowcaseItemSource("walk"))
        }
        else {
            actor.resetPosition()
            // The stretch is queued only when the controller allows one and grandpa is not busy.
            if (grandpaController.tryStretchGrandpa() && !grandpa.busyProperty.value) {
                add(StretchAction())
            }
            add(ShowcaseItemSource("walk"))
            add(CommandGo(18, Vec2(50f, 40f)))
            add(TryWaterAction())
        }

        // Queued last on all three paths, so the jump always follows the chosen approach.
        add(JumpAction())
    }

    override fun isAvailable(): Boolean {
        // The scene can be chosen only when the environment is both unfrozen and warm.
        return !environment.isFrozen() && environment.isWarm()
    }

    /**
     * Plays the dive once. It clears the splash's track 0 and queues animation2 there with a 0.6
     * delay argument, one z unit off the actor.
     */
    inner class DiveAction : Command() {
        override fun getName(): String = "dive"
        override fun start() {
            actions.playAnimation(0, "swimming/dive", false)

            splash.worldX = actor.worldX
            splash.worldY = 10f
            splash.worldZ = actor.worldZ - 1
            splash.spineObject.state.clearTrack(0)
            splash.spineObject.state.addAnimation(0, "animation2", false, .6f)
        }

        override fun update(dt: Float) {
            // The trailing swim splash is hidden for every frame of the dive.
            splashLoop.alpha = 0f

            val entry = arenaActor.trackEntries[0]
            // A missing entry also ends the dive, so it cannot wait on a track that was never set.
            if (entry == null || entry.isComplete) finish()
        }
    }

    /**
     * Loops the idle swim for the duration WaitAction is given.
     */
    inner class IdleSwimAction(duration: Int) : WaitAction(duration) {
        override fun getName(): String = "idleSwim"
        override fun start() {
            actions.playAnimation(0, "swimming/idle", true)
        }
    }

    /**
     * Swims along x to node 40's x plus offset × 1.5624999. With node x 100 and offset 550, the
     * target is about 959.4; from worldX 300, the distance is positive, so he swims right.
     */
    inner class SwimAction(private val offset: Int) : Command() {
        override fun getName(): String = "swim"
        private var swimTargetX = 0f
        private var swimDistance = 0f

        override fun start() {
            val target = navigation.getNode(40).pos

            swimTargetX = target.x + (offset * 1.5624999f)
            swimDistance = swimTargetX - actor.worldX

            actions.playAnimation(0, "swimming/swim_start", true)
            // swim_start, then swim; the second call carries one extra true flag.
            actions.playAnimation(0, "swimming/swim", true, true)

            splashLoop.spineObject.setAnimation(0, "animation", true, false)
            splashLoop.alpha = .5f
            splashLoop.spineObject.isVisible = true
        }

        override fun update(dt: Float) {
            // He advances 80 × 1.5625 = 125 units per unit of dt, scaled by speedScale, toward the
            // target.
            actor.worldX += sign(swimDistance) * dt * 80f * 1.5624999f * arenaActor.speedScale

            // The loop splash trails about 54.7 units (35 × 1.5625) behind, on the side opposite
            // the direction of travel.
            splashLoop.worldX = actor.worldX - sign(swimDistance) * 35f * 1.5624999f
            splashLoop.worldZ = actor.worldZ

            // Finishes on reaching or passing the target from either direction, and hides the loop
            // splash at the same moment.
            if (swimDistance > 0 && actor.worldX >= swimTargetX) {
                finish()
                splashLoop.alpha = 0f
            }
            else if (swimDistance < 0 && actor.worldX <= swimTargetX) {
                finish()
                splashLoop.alpha = 0f
            }
        }
    }

    /**
     * Sets the swimming depth before floating up. Unlike the dive, it starts the splash's
     * animation2 at once with setAnimation.
     */
    inner class SurfaceAction(private val depth: Int) : Command() {
        override fun getName(): String = "surface"
        override fun start() {
            setDepth(depth)
            actions.playAnimation(0, "swimming/float", false)
            splash.worldX = actor.worldX
            splash.worldY = 10f
            splash.worldZ = actor.worldZ - 1
            splash.spineObject.state.setAnimation(0, "animation2", false)
        }

        override fun update(dt: Float) {
            splashLoop.alpha = 0f

            val entry = arenaActor.trackEntries[0]
            if (entry == null || entry.isComplete) finish()
        }
    }

    inner class ComeAshoreAction : Command() {
        override fun getName(): String = "comeAshore"

        override fun start() {
            // stop horizontal movement (x and z)
            val velocity = scriptCommands.velocity
            // Only x and z are zeroed; the y component of the velocity is left as it was.
            val zero = Vec2(0f)
            velocity.x = zero.x
            velocity.z = zero.y

            actions.playAnimation(0, "swimming/get_out_of_water", false)
            // The shake is requested right after the climb, with an extra true flag.
            actions.playAnimation(0, "swimming/shake_after_water", false, true)
        }

        override fun update(dt: Float) {
            val current = arenaActor.spineObject.state.getCurrent(0)

            // Drifts left by about 51.6 units (33 × 1.5625) per unit of dt, and only while the
            // climb-out animation is current, not during the shake.
            if (current != null && current.animationName == "swimming/get_out_of_water") {
                actor.worldX -= dt * 33f * 1.5624999f
            }

            val entry = arenaActor.trackEntries[0]
            // Unlike the other actions, a missing entry does not finish this one.
            if (entry != null && entry.isComplete) finish()
        }
    }

    /**
     * Triggers the splash at a frame threshold that depends on how track 0 was entered: 40 after a
     * run, which also gets forward velocity (1.5, 0, 0) and zero mix, or 70 otherwise.
     */
    inner class JumpAction : Command() {
        private var jumpFrame = 0
        private lateinit var track: SpineTrackEntry
        private var splashed: Boolean = false
        override fun getName(): String = "jump"

        private fun startedFromRun(): Boolean {
            return arenaActor.trackNames[0].contains("run")
        }

        override fun start() {
            val entry: SpineTrackEntry?
            if (startedFromRun()) {
                jumpFrame = 40
                scriptCommands.velocity = Vec3(1.5f, 0f, 0f)
                entry = actions.play(0, AnimationData("swimming/jump_after_run", false, mix = 0f))
            }
            else {
                jumpFrame = 70
                entry = actions.playAnimation(0, "swimming/jump_water", false)
            }
            // checkNotNull throws IllegalStateException if play returned no entry, so update never
            // runs with track unset.
            track = checkNotNull(entry)
        }

        override fun update(dt: Float) {
            val frame = track.currentFrame

            // Applied on every update, with a zero vector and a factor of 2.
            scriptCommands.applyGroundForce(Vec2(0f), 2f, dt)

            // The splashed flag limits the splash to one time: it plays its animation 250 units
            // ahead in x, and the sound plays only if actor.sound is not null.
            if (!splashed && frame > jumpFrame) {
                splashed = true
                splash.worldX = actor.worldX + 250f
                splash.worldY = 10f
                splash.worldZ = actor.worldZ
                splash.isVisible = true
                splash.spineObject.setAnimation(0, "animation", false, false)

                val sounds = actor.sound
                sounds?.playSound(splashSound)
            }

            if (track.isComplete) {
                // On completion, the actor is shifted by 150 × 1.5625 = 234.375 in x before the
                // action finishes.
                actor.worldX += 150f * 1.5624999f
                finish()
            }
        }
    }

    inner class HomeRunOutAction : Command() {
        override fun getName(): String = "homeRunOut"
        override fun start() {
            // He starts at depth 2 at node 2 on the ground, and pseudoZ is held at 1219 for the
            // whole run.
            setDepth(2)

            val spawnPoint = navigation.getNode(2).pos
            actor.worldX = spawnPoint.x
            actor.worldY = 0f
            actor.worldZ = spawnPoint.y
            actor.pseudoZ = 1219f
            actor.isVisible = true

            actions.playAnimation(0, "home_out/home_out_run", false)

            // Both snowfall tracks follow the script's timeScale; the idle track is started with
            // the loop flag set.
            villageArena.snowfall.playTrack("open_home_out_run", script.timeScale)
            villageArena.snowfall.playTrack("idle", script.timeScale, true)
        }

        /**
         * pseudoZ is reset to NaN whenever this action finishes, so the fixed 1219 lasts only for
         * the run.
         */
        override fun finish() {
            super.finish()
            actor.pseudoZ = kotlin.Float.NaN
        }

        override fun update(dt: Float) {
            val entry = arenaActor.trackEntries[0]
            // With no entry on track 0, the action ends at once rather than waiting.
            if (entry == null) {
                finish()
                return
            }

            if (entry.isComplete) {
                finish()
            }
        }

    }


    inner class TryWaterAction : Command() {
        override fun getName(): String = "try_water"

        override fun start() {
            // An even choice between the two water-testing animations.
            if (random.nextBoolean())
                actions.playAnimation(0, "swimming/testing_water", false)
            else
                actions.playAnimation(0, "swimming/testing_water2", false)
        }

        override fun update(dt: Float) {
            splashLoop.alpha = 0f
            val entry = arenaActor.trackEntries[0]
            if (entry == null || entry.isComplete) finish()
        }
    }

    // crossfade time between the current and the next animation
    override fun getTransitionTime(cur: String, next: String): Float {
        // The first matching rule wins, so a move into swim is always 0 whatever the current
        // animation, while swim to idle is 0.5; all other pairs fall back to the parent.
        if (next == "swimming/float") return 0f
        if (next == "swimming/swim_start") return .2f
        if (next == "swimming/swim") return 0f
        if (next == "swimming/run") return .3f
        if (cur == "swimming/swim" && next == "swimming/idle") return .5f
        if (next.contains("home_out")) return 0f
        return super.getTransitionTime(cur, next)
    }

    companion object
}

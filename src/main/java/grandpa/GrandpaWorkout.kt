/*
 * Queues an exercise routine for grandpa as a list of commands, chosen by workoutType and season.
 * goTarget always returns one lazily built IdleState, which picks the navigation node and offsets
 * where the routine happens. refresh sets the skin. doStart installs the wheel speed function,
 * then queues the autumn routine or the routine for workoutType through add and addCallback.
 * Besides PlayAnimationCommand and ActionEvent, the routines use the inner commands WheelSpin,
 * MoonwalkRight and MoonwalkLeft. The two moonwalk commands share trackMoonwalk and offset, so
 * MoonwalkRight must start before MoonwalkLeft.
 */
package grandpa

import app.animation.AnimationData
import app.animation.SpineActor
import app.geometry.Vec2
import app.physics2.Command
import app.physics2.PlayAnimationCommand
import app.random.ActionSequence
import app.util.Clock
import app.util.DirectionUtil
import app.mood.MoodCalculator.HatType
import script2.Script
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry
import app.arena.ArenaTarget
import village.AnimationActions.ActionEvent

/**
 * workoutType 0 queues the four numbered workouts, 1 queues one gym exercise, and 2 queues the
 * lotus poses. Any other value queues nothing in doStart.
 */
class GrandpaWorkout(val workoutType: Int) : GrandpaBase("grandpa_workout") {
    /**
     * Set by whichever moonwalk command is starting, and read in its update to measure how far the
     * moon_walk track has played.
     */
    private lateinit var trackMoonwalk: SpineTrackEntry
    /**
     * MoonwalkRight stores its start position here, and both moonwalk commands interpolate worldX
     * from it.
     */
    override var offset = Vec2()
    /**
     * "autumn" switches IdleState, refresh and doStart to their autumn branches. Any other value,
     * including null, takes the normal path.
     */
    @get:JvmName("getWorkoutSeason") @set:JvmName("setWorkoutSeason") // AnimationActions.getSeason() has the getter's JVM name
    var season: String? = null

    /**
     * Built on the first read of goTarget, so the random node choice is made once and kept. season
     * must already be set by then.
     */
    private val idleState: ArenaTarget by lazy { IdleState() }

    private inner class IdleState : ArenaTarget() {
        init {
            val navigation = navigation
            var targetNode = 0
            // Only workout type 1 can pick the wheel, and then with a one-in-two chance.
            val isGymOnWheel = this@GrandpaWorkout.workoutType == 1 && random.nextInt(2) == 0
            // In autumn grandpa stays on node 0, with zOffset a quarter of the difference in the
            // second position component between nodes 0 and 2. For example, 40 and 20 give 5.
            if (season == "autumn") {
                zOffset = (navigation.getNode(0).getPosition().components[1] - navigation.getNode(2).getPosition().components[1]) * 0.25f
            } else {
                if (isGymOnWheel) {
                    targetNode = 8
                } else {
                    // Half the time node 9. Otherwise node 5, shifted by a fraction k in [0.2,
                    // 0.5) of the way toward node 9. With k = 0.3 and d - c = (10, 40), xOffset is
                    // 3 and zOffset is 12.
                    targetNode = if (random.nextInt(2) == 0) {
                        9
                    } else {
                        val c = navigation.getNode(5).getPosition()
                        val d = navigation.getNode(9).getPosition()
                        val k = random.nextFloat() * 0.3F + 0.2F
                        val offset = d.minus(c).scale(k)
                        xOffset = offset.components[0]
                        zOffset = offset.components[1]
                        5
                    }
                }
            }
            setNodeId(targetNode)
            setDirection(1)
        }

        /**
         * The default script for this target is the enclosing workout itself.
         */
        override fun createDefault(): Script {
            return this@GrandpaWorkout
        }
    }

    /**
     * The getter always yields idleState, and assignments are ignored.
     */
    override var goTarget: ArenaTarget?
        get() = idleState
        set(value) {}

    /**
     * Autumn forces the "naked_flowers" skin. Otherwise the current hat picks the skin: the naked
     * variant comes from grandpa, and the headband and winter hat map to the two sport skins.
     */
    override fun refresh() {
        val grandpa = grandpa
        var skin: String?
        if (season == "autumn") {
            skin = "naked_flowers"
        } else {
            skin =
                when (grandpaController.getHat()) {
                    HatType.NAKED -> grandpa.getNakedFlowersName()
                    HatType.HEADBAND -> "sport"
                    HatType.WINTER_HAT -> "sport2"
                }
        }
        grandpa.setSkinOverride(skin)
    }

    /**
     * The angle function is installed before anything is queued, so every wheel animation in any
     * routine gets its speed from wheelSpeed.
     */
    override fun doStart() {
        arenaActor.setAngleFunction { anim, speed ->
            wheelSpeed(anim, speed)
        }

        if (season == "autumn") {
            playAutumnSequence()
            return
        }
        when (this.workoutType) {
            0 -> playWorkoutSequence()
            1 -> playGymSequence()
            2 -> playLotosSequence()
        }
        processor.start()
    }

    override fun getRotationAnim(walkAnim: String, run: Boolean): String? {
        // Any animation in animationNames turns through "rotation/0". All others defer to the
        // parent.
        if (walkAnim in animationNames) {
            return "rotation/0"
        }
        return super.getRotationAnim(walkAnim, run)
    }

    private fun playAutumnSequence() {
        add(WheelSpin(0))
        add(PlayAnimationCommand("fitness/slopes"))
    }

    private fun playGymSequence() {
        // All seven exercises carry the same weight 0.1.
        val timing = 0.1f
        val actionSequence = ActionSequence(
            timing to { playPress(this) },
            timing to { playPlank(this) },
            timing to { playSlopes(this) },
            timing to { playWheelSequence(this) },
            timing to { playSitUp(this) },
            timing to { playMoonwalk(this) },
            timing to { playHeadstand(this) }
        )
        // Exactly one exercise is queued, then sweat follows with probability 0.6, and the closing
        // breath animation always comes last.
        actionSequence.pick().invoke()
        if (Random.nextFloat() < 0.6f) {
            add(PlayAnimationCommand("mini_scene/sweat"))
        }
        val anim: String = "fitness/breath_after_workout"
        add(PlayAnimationCommand(anim, true))
    }

    private fun playWorkoutSequence() {
        // Shuffling 0..3 plays each of the four workouts once, in random order. From the second
        // workout on, each one is followed by sweat when f > 0.4, so sweat appears between 0 and 3
        // times.
        for ((index, k) in (0..3).shuffled().withIndex()) {
            when (k) {
                0 -> {
                    add(ActionEvent(DirectionUtil.getDefaultDirection()))
                    add(PlayAnimationCommand("fitness/workout_1"))
                }
                1 -> {
                    add(ActionEvent(DirectionUtil.getDefaultDirection()))
                    add(PlayAnimationCommand("fitness/workout_2"))
                }
                2 -> {
                    add(ActionEvent(DirectionUtil.getDefaultDirection()))
                    add(PlayAnimationCommand("fitness/workout_3"))
                }
                3 -> {
                    add(ActionEvent(DirectionUtil.getDefaultDirection()))
                    add(PlayAnimationCommand("fitness/workout_4"))
                }
            }
            if (index >= 1) {
                val f = random.nextFloat()
                if (f > 0.4f) {
                    add(PlayAnimationCommand("mini_scene/sweat"))
                }
            }
        }
        val anim: String = "fitness/breath_after_workout"
        add(PlayAnimationCommand(anim, true))
    }

    private fun playLotosSequence() {
        // A generator seeded with the current clock value, used separately from the class's
        // random.
        val r = Random(Clock.now())
        // Taking both shuffled values plays both poses, in random order.
        for (a in (0..1).shuffled().take(2)) {
            when (a) {
                0 -> {
                    add(PlayAnimationCommand("fitness/lotos_position_start"))
                    // nextInt(4, 6) returns 4 or 5, so the idle loop repeats 4 or 5 times.
                    val i = r.nextInt(4, 6)
                    repeat(i) {
                        add(PlayAnimationCommand("fitness/lotos_position_idle", true))
                    }
                    add(PlayAnimationCommand("fitness/lotos_position_finish", true))
                }
                1 -> {
                    add(PlayAnimationCommand("fitness/lotos_face_start"))
                    val i = r.nextInt(4, 6)
                    repeat(i) {
                        add(PlayAnimationCommand("fitness/lotos_face_idle", true))
                    }
                    // Values 0 to 7 of 0 to 9 give levitation 8 times in 10. Otherwise one more
                    // plain idle is played.
                    if (r.nextInt(10) < 8) {
                        add(PlayAnimationCommand("fitness/lotos_face_idle_levetation", true))
                    } else {
                        add(PlayAnimationCommand("fitness/lotos_face_idle", true))
                    }
                    add(PlayAnimationCommand("fitness/lotos_face_finish", true))
                }
            }
        }
    }

    override fun isWalkAnimAllowed(baseAnim: String): Boolean {
        // Walking is refused during any lotus animation, and every other animation is decided by
        // the parent.
        if (baseAnim in listOf("fitness/lotos_face_finish", "fitness/lotos_position_start", "fitness/lotos_position_idle", "fitness/lotos_position_finish", "fitness/lotos_face_start", "fitness/lotos_face_idle", "fitness/lotos_face_idle_levetation")) {
            return false
        }
        return super.isWalkAnimAllowed(baseAnim)
    }

    /**
     * Read only by getRotationAnim.
     */
    private val animationNames =
        arrayOf(
            "fitness/wheel/wheel_idle",
            "fitness/wheel/wheel_start",
            "fitness/wheel/wheel_finish",
            "fitness/lotos_face_finish",
            "mini_scene/sweat",
            "fitness/headstand",
            "fitness/workout_1",
            "fitness/workout_2",
            "fitness/workout_3",
            "fitness/workout_4",
            "fitness/press_finish",
            "fitness/workout_plank_finish",
            "fitness/slopes",
            "fitness/sit_up1",
            "fitness/moon_walk",
            "fitness/press_start",
            "fitness/workout_plank_start",
            "fitness/breath_after_workout",
            "fitness/lotos_position_start",
            "fitness/lotos_position_idle",
            "fitness/lotos_position_finish",
            "fitness/lotos_face_start",
            "fitness/lotos_face_idle",
            "fitness/lotos_face_idle_levetation"
        )

    /**
     * Speed used while a wheel animation plays. The start runs at a quarter of walkSpeed, idle
     * runs at full speed, and the finish runs at full speed until part reaches 0.6, then 0. With
     * walkSpeed 2 this gives 0.5, 2, and then 2 falling to 0. Any other animation gets NaN.
     */
    private fun wheelSpeed(anim: String, part: Float): Float {
        val s = arenaActor.walkSpeed
        return when (anim) {
            "fitness/wheel/wheel_start" -> s * 1 / 4F
            "fitness/wheel/wheel_idle" -> s * 1F
            "fitness/wheel/wheel_finish" -> if (part < 0.6F) s * 1F else 0F
            else -> Float.NaN
        }
    }

    private fun playPress(it: GrandpaWorkout) {
        // nextInt(3, 7) gives 3 to 6 press repetitions between the start and finish animations.
        val i = it.random.nextInt(3, 7)
        with(it) {
            add(ActionEvent(DirectionUtil.getDefaultDirection()))
            add(PlayAnimationCommand("fitness/press_start"))
            repeat(i) {
                add(PlayAnimationCommand("fitness/press_anmation", true))
            }
            add(PlayAnimationCommand("fitness/press_finish", true))
        }
    }

    private fun playPlank(it: GrandpaWorkout) {
        // Gives 2 to 5 plank idle loops.
        val i = it.random.nextInt(2, 6)
        with(it) {
            add(ActionEvent(DirectionUtil.getDefaultDirection()))
            add(PlayAnimationCommand("fitness/workout_plank_start"))
            repeat(i) {
                add(PlayAnimationCommand("fitness/workout_plank_idle", true))
            }
            add(PlayAnimationCommand("fitness/workout_plank_finish", true))
        }
    }

    private fun playSlopes(it: GrandpaWorkout) {
        it.add(ActionEvent(DirectionUtil.getDefaultDirection()))
        it.add(PlayAnimationCommand("fitness/slopes"))
    }

    /**
     * The Script argument is ignored, and only the shared inertia mode changes.
     */
    private fun applyInertia(it: Script) {
        scriptCommands.inertiaMode = SpineActor.InertiaMode.INERTIA
    }

    private fun removeInertia(it: Script) {
        scriptCommands.inertiaMode = SpineActor.InertiaMode.NO_INERTIA
    }

    /**
     * Inertia is switched on before the spins and off after them, through callbacks queued in
     * order. repeatCount is 1 or 2. The same count is spun facing direction 2 and then facing
     * direction 1.
     */
    private fun playWheelSequence(it: GrandpaWorkout) {
        val repeatCount = Random.nextInt(1, 3)
        it.addCallback { applyInertia(it) }
        it.add(ActionEvent(2))
        it.add(WheelSpin(repeatCount))
        it.add(ActionEvent(1))
        it.add(WheelSpin(repeatCount))
        it.addCallback { removeInertia(it) }
    }

    private fun playSitUp(it: GrandpaWorkout) {
        it.add(ActionEvent(DirectionUtil.getDefaultDirection()))
        it.add(PlayAnimationCommand("fitness/sit_up1"))
    }

    /**
     * Grandpa faces direction 1, moves right, then moves back left. MoonwalkLeft relies on the
     * offset and track set up by MoonwalkRight.
     */
    private fun playMoonwalk(it: GrandpaWorkout) {
        it.add(ActionEvent(1))
        it.add(MoonwalkRight())
        it.add(MoonwalkLeft())
    }

    private fun playHeadstand(it: GrandpaWorkout) {
        it.add(ActionEvent(DirectionUtil.getDefaultDirection()))
        it.add(PlayAnimationCommand("fitness/headstand"))
    }

    /**
     * Command named "wheel(n)" that zeroes horizontal velocity and queues on track 0 the wheel
     * start, |spinCount| idle loops, and the finish. update keeps it running until track 0 is
     * done. A count of 0, as in autumn, plays just start and finish.
     */
    inner class WheelSpin(private val spinCount: Int) : Command() {
        private val animationName = "wheel(" + spinCount + ")"

        override fun start() {
            scriptCommands.inertiaMode = SpineActor.InertiaMode.INERTIA
            val offset = scriptCommands.velocity
            // clear the horizontal (x, z) components
            val zero = Vec2(0f)
            offset[0] = zero.components[0]
            offset[2] = zero.components[1]
            val actions = actions
            actions.setAnimation(0, AnimationData("fitness/wheel/wheel_start", false))
            val spinCountAbs = Math.abs(spinCount)
            for (k in 1..spinCountAbs) {
                actions.playAnimation(0, "fitness/wheel/wheel_idle", false, true)
            }
            actions.playAnimation(0, "fitness/wheel/wheel_finish", false, true)
        }

        override fun update(dt: Float) {
            waitForTrack(0, dt)
        }

        override fun getName(): String {
            return animationName
        }
    }

    /**
     * Records the current offset position, sets moon_walk on track 0 and queues "rotation/0" after
     * it. When that completes, direction2 becomes 2 and the command finishes.
     */
    inner class MoonwalkRight : Command() {
        private val animationName = "moonwalkR"

        override fun start() {
            val grandpa = this@GrandpaWorkout
            offset = grandpa.getOffsetPosition()
            trackMoonwalk = checkNotNull(grandpa.actions.setAnimation(0, AnimationData("fitness/moon_walk", false)))
            checkNotNull(grandpa.actions.playAnimation(0, "rotation/0", false, true)).runOnComplete {
                onMoonwalkComplete(
                    grandpa,
                    this
                )
            }
            val offset = scriptCommands.velocity
            // clear the horizontal (x, z) components
            val zero = Vec2(0f)
            offset[0] = zero.components[0]
            offset[2] = zero.components[1]
        }

        private fun onMoonwalkComplete(grandpa: GrandpaWorkout, command: Command) {
            grandpa.direction2 = 2
            command.finish()
        }

        override fun update(dt: Float) {
            val a = offset
            // The end point lies 70 units to the right of the start point.
            val b = a.plus(Vec2(70f, 0f))
            val trackTime = trackMoonwalk.trackTime
            // Progress is elapsed time divided by total time. For example, trackTime 1 with 3
            // remaining gives 0.25, which moves worldX 17.5 units past the start.
            val part = trackTime / (trackTime + trackMoonwalk.trackRemainingTime)
            val animBetween = Math.min(
                Math.max(
                    part,
                    0f
                ), 1f
            )
            actor.worldX = a.components[0] + (b.components[0] - a.components[0]) * animBetween
        }

        override fun getName(): String {
            return animationName
        }
    }

    /**
     * Queues another moon_walk after the current track content and moves worldX back from offset +
     * 70 to offset. On completion of the queued "rotation/0", direction2 becomes 1 and the command
     * finishes.
     */
    inner class MoonwalkLeft : Command() {
        private val animationName = "moonwalkL"

        override fun start() {
            val grandpa = this@GrandpaWorkout
            trackMoonwalk = checkNotNull(grandpa.actions.playAnimation(0, "fitness/moon_walk", false, true))
            checkNotNull(grandpa.actions.playAnimation(0, "rotation/0", false, true)).runOnComplete {
                onMoonwalkComplete(
                    grandpa,
                    this
                )
            }
        }

        private fun onMoonwalkComplete(grandpa: GrandpaWorkout, command: Command) {
            grandpa.direction2 = 1
            command.finish()
        }


        override fun update(dt: Float) {
            val a = offset
            val b = a.plus(Vec2(70f, 0f))
            val trackTime = trackMoonwalk.trackTime
            val part = trackTime / (trackTime + trackMoonwalk.trackRemainingTime)
            val animBetween = Math.min(
                Math.max(
                    part,
                    0f
                ), 1f
            )
            // Interpolates in reverse from b to a, mirroring MoonwalkRight.
            actor.worldX = b.components[0] + (a.components[0] - b.components[0]) * animBetween
        }

        override fun getName(): String {
            return animationName
        }
    }

    companion object Companion
}

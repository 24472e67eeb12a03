/*
 * Runs grandma's yoga session as a script: activation plays the start animation, then each think
 * picks a pose group (stand, sit or lie), may move to a neighbouring group, and queues a
 * transition followed by one randomly chosen exercise from that group. Exercise factories are
 * removed once used, so each runs at most once per instance. The session calls startActivity after
 * five exercises or when the chosen group is empty. currentPose is shared: transitions set it
 * through a queued callback, and onThink reads it to choose the next move.
 */
package grandma

import app.arena.ScriptArenaActor as ArenaScript
import app.arena.ArenaTarget
import report.ErrorReporter
import app.random.RandomSource
import app.random.RandomUtil
import script2.Script
import app.util.DirectionUtil
import app.village.CatWalkBase
import rs.core.p

/** A pose's factory: callback.Callback2 gives no result, the exercise lists need the script they make. */
private fun interface Callback2 : () -> Script

class GrandmaYoga() : GrandmaBaseScript("grandma_yoga") {

    /**
     * Counts exercises started; compared with maxExercises and reported when no exercise is left.
     */
    private var exerciseCount = 0
    /**
     * Group grandma is in now; only a PoseTransitionScript callback changes it.
     */
    private var currentPose = "stand"
    private val maxExercises = 5

    /**
     * Seven factories in all (four stand, two sit, one lie); onThink removes each one it uses, so
     * a group can run dry.
     */
    private val posesByName = mapOf(
        "stand" to mutableListOf(
            Callback2 { StandPoseOne() },
            Callback2 { StandPoseTwo() },
            Callback2 { StandPoseThree() },
            Callback2 { StandPoseFour() }
        ),
        "sit" to mutableListOf(
            Callback2 { SitPoseOne() },
            Callback2 { SitPoseTwo() }
        ),
        "lie" to mutableListOf(
            Callback2 { this.LiePose() }
        )
    )

    /**
     * Built lazily on first read of goTarget.
     */
    private val scriptHost by lazy { YogaHost() }

    companion object PoseCompanion {
        private val poseNames: Array<String> = arrayOf("stand", "sit", "lie")

        /**
         * Picks a neighbouring pose of [pose] in the pose order at random and returns its name.
         */
        private fun pickNextPose(pose: String): String {
            val i = poseNames.indexOf(pose)
            // An unknown pose name fails here with IllegalStateException.
            check(i != -1)
            // The ends are clamped, so stand always leads to sit, lie always leads to sit, and sit
            // goes to stand or lie at even odds; e.g. sit (index 1) with direction -1 gives index
            // 0, stand, and the modulo never wraps.
            var direction = if (RandomSource.Default.nextFloat() < 0.5f) 1 else -1
            if (i == 0) direction = 1
            else if (i == poseNames.size - 1) direction = -1
            return poseNames[(i + direction) % poseNames.size]
        }
    }

    // Build pose animation path: yoga/{pose}/pose_{index}/{anim_name}
    private fun buildPath(pose: String, poseIndex: Int, anim: String): String =
        "yoga/$pose/pose_$poseIndex/$anim"

    override fun isWalkAnimAllowed(baseAnim: String): Boolean = false
    /**
     * Always reports the host target; assigned values are ignored.
     */
    override var goTarget: ArenaTarget? get() = scriptHost; set(value) {}

    fun prepare() {
        // Returns her to standing first, so the end animation starts from the stand pose whatever
        // pose the session ended in.
        runScript(PoseTransitionScript("stand"))
        // Play end animation
        addPlay("yoga/end")
    }

    override fun refresh() {
        grandma.setSkinOverride("yoga")
    }

    override fun onThink() {
        if (currentPose == "stand") {
            // While standing, a 20% chance adds an idle animation before this think's exercise.
            if (RandomSource.Default.nextFloat() < 0.2f) {
                runScript(IdlePose())
            }
        }
        var pose = currentPose
        val nextPose = pickNextPose(pose)
        p("pose=$pose, nextPose=$nextPose, pose.size=${posesByName.getValue(pose).size}, nextPose.size=${posesByName.getValue(nextPose).size}")

        // Moves when the current group is empty, or when the neighbour still has exercises and a
        // coin flip passes; e.g. sit with stand emptied stays in sit unless sit is empty too.
        if (posesByName.getValue(pose).isEmpty() || posesByName.getValue(nextPose).isNotEmpty() && RandomSource.Default.nextFloat() < 0.5f) {
            pose = nextPose
        }

        val exercises = posesByName.getValue(pose)
        val exerciseIndex = RandomUtil.randomIndexOfList(exercises)
        // The error is logged with the exercise count and the session ends instead of running an
        // exercise.
        if (exercises.isEmpty()) {
            val errorReporter = ErrorReporter
            errorReporter.put("exerciseCounter", exerciseCount)
            errorReporter.log("No exercises to run")
            startActivity()
            return
        }
        // Removing the factory keeps this exercise from being picked again.
        val subScript = exercises.removeAt(exerciseIndex).invoke()
        // The transition is queued before the exercise so it starts in the right pose; for the
        // same pose the transition finishes at once.
        runScript(PoseTransitionScript(pose))
        runScript(subScript)
        // With maxExercises 5, the fifth exercise is the last one queued before startActivity.
        exerciseCount++
        if (exerciseCount >= maxExercises) {
            // After last exercise return to end
            startActivity()
        }
    }

    fun getThinkInterval(): Float = 0.1f

    override fun onActivate() {
        addPlay("yoga/start")
    }

    /**
     * Unavailable while the environment is locked or in winter.
     */
    override fun isAvailable(): Boolean = !environment.isLocked && getSeason() != "winter"

    /**
     * Target whose default script is this yoga session; created locked with node id 52.
     */
    private inner class YogaHost : ArenaTarget() {
        override fun createDefault(): Script = this@GrandmaYoga

        init {
            setNodeId(52)
            locked = true
        }
    }

    /**
     * Its idle animation is named after the default direction in lower case, e.g.
     * yoga/stand/pose_1/idle_ plus that name.
     */
    private inner class StandPoseOne : BasePose("stand", 1) {
        init { weight = 0.2f; minRepeats = 2 }
        override fun prepare() { playPoseAnimation("end") }
        override fun onThink() {
            val dir = DirectionUtil
            playPoseAnimation("idle_" + dir.getDirectionNameLower(dir.getDefaultDirection())) }
        override fun onActivate() { playPoseAnimation("start") }
    }

    private inner class StandPoseTwo : SimplePose("stand", 2) {
        init { weight = 0.8f; minRepeats = 2 }
    }

    private inner class StandPoseThree : SimplePose("stand", 3) {
        init { weight = 0.9f; minRepeats = 1 }
    }

    private inner class StandPoseFour : SimplePose("stand", 4) {
        init { weight = 0.9f; minRepeats = 1 }
    }

    private inner class SitPoseOne : SimplePose("sit", 1) {
        init { weight = 0.7f; minRepeats = 1 }
    }

    /**
     * Each think plays idle, then half the time the three-part fatality sequence.
     */
    private inner class SitPoseTwo : BasePose("sit", 2) {
        init { weight = 0.5f; minRepeats = 1 }
        override fun prepare() { playPoseAnimation("end") }
        override fun onThink() {
            playPoseAnimation("idle")
            if (RandomSource.Default.nextFloat() < 0.5f) {
                playPoseAnimation("fatality/start")
                playPoseAnimation("fatality/idle")
                playPoseAnimation("fatality/end")
            }
        }
        override fun onActivate() { playPoseAnimation("start") }
    }

    /**
     * Plays one shared idle path with no pose index; weight and minRepeats are set at activation
     * rather than in init.
     */
    private open inner class LiePose : CatWalkBase() {
        override fun onThink() { addPlay("yoga/lie/idle") }
        override fun onActivate() {
            weight = 0.5f
            minRepeats = 2
        }
    }

    /**
     * Start on activate, idle on each think, end on prepare; e.g. StandPoseTwo's idle plays
     * yoga/stand/pose_2/idle.
     */
    private abstract inner class SimplePose(pose: String, poseIndex: Int) : BasePose(pose, poseIndex) {
        override fun prepare() { playPoseAnimation("end") }
        override fun onThink() { playPoseAnimation("idle") }
        override fun onActivate() { playPoseAnimation("start") }
    }

    private abstract inner class BasePose(private val poseName: String, private val poseIndex: Int) : CatWalkBase() {
        protected fun playPoseAnimation(anim: String) { addPlay(buildPath(poseName, poseIndex, anim)) }
    }

    /**
     * Plays the yoga idle once, then calls startActivity.
     */
    private open inner class IdlePose : ArenaScript("idle") {
        override fun onActivate() {
            addPlay("yoga/idle")
            startActivity()
        }
    }

    private open inner class PoseTransitionScript(private val nextPose: String) : ArenaScript("idle") {
        override fun onActivate() {
            if (currentPose == nextPose) {
                finish()
            } else {
                // Lie is reached only through sit: stand to lie plays sit/start then lie/start,
                // and lie to stand plays lie/end then sit/end.
                if (currentPose == "stand") {
                    if (nextPose == "sit" || nextPose == "lie") {
                        addPlay("yoga/sit/start")
                    }
                    if (nextPose == "lie") {
                        addPlay("yoga/lie/start")
                    }
                } else if (currentPose == "sit") {
                    if (nextPose == "stand") addPlay("yoga/sit/end")
                    else if (nextPose == "lie") addPlay("yoga/lie/start")
                } else if (currentPose == "lie") {
                    if (nextPose == "stand" || nextPose == "sit") addPlay("yoga/lie/end")
                    if (nextPose == "stand") addPlay("yoga/sit/end")
                }
                // Queued after the transition animations, so currentPose changes only when the
                // queue reaches this point.
                addCallback { currentPose = nextPose }
                startActivity()
            }
        }
    }
}

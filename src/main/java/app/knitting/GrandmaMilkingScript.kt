package app.knitting

import actor.actions.CommandGo
import actions.ResetAction
import actor.actions.SetAnimationFrameAction
import animal.BehaviorActivity
import app.animation.AnimationData
import app.animation.SpineActor
import app.arena.ArenaTarget
import app.arena.ScriptArenaActor
import app.scene.walk.VillageLevel
import app.physics2.Command
import app.physics2.PlayAnimationCommand
import app.physics2.Command as SpineCommand
import village.cow.Cow
import village.cow.CowBase
import village.cow.MooAnimation
import app.geometry.Vec2
import grandma.GrandmaActor
import grandma.GrandmaBaseScript
import app.random.RandomUtil
import rs.lib.mp.spine.SpineTrackEntry
import script2.Script
import app.village.VillageTarget as HomeTarget
import app.util.AdsState
import app.util.Clock
import app.util.DirectionUtil
import village.GoTargetGrandpaTask
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.random.Random

/**
 * Grandma milks the cow into a bucket. Grandma and the cow each run their own script,
 * stepped through [onThinkingA] and [onThinkingB]; [update] ends the milking once the bucket
 * fill time has elapsed.
 */
class GrandmaMilkingScript(
    private val grandma: GrandmaActor,
    private val cow: Cow,
) : ScriptedSceneBase(grandma, cow) {

    val activityName: String = "activity_milking"

    /** The activity the cow goes to (the intro marks it going), as [activityName]. */
    val goingActivity: String
        get() = activityName

    /** Set once the bucket fill time has elapsed; the next steps play the ending. */
    private var timedOut: Boolean = false

    /** Number of milking cycles played so far. */
    private var ticks: Int = 0

    /** Time the bucket started filling, 0 until then. */
    private var startTime: Long = 0L

    /** Whether this session plays the milking animation at the ramping speed. */
    private var isFast: Boolean = false

    /** Animation variant: 2 selects the `milk/...2` animations. */
    private var variant: Int = 0

    /** The bucket actor, taken from grandma when the wait-for-cow script starts. */
    private lateinit var bucket: SpineActor

    /** True while grandma carries the bucket. */
    private var bucketUp: Boolean = false

    /** True while the bucket stands under the cow. */
    private var bucketDown: Boolean = false

    /** Milking animation speed when the session is not fast. */
    private var baseSpeed: Float = 1.0F

    /** How long the bucket takes to fill, in milliseconds. */
    private var fillDuration: Long = 10000L

    /** Spot id of the milking place. */
    private val fullLevel: Int = 25

    /**
     * Picks the animation variant, whether this session is fast, and the fill duration
     * (10 s when fast, otherwise 10 to 30 s), scaled by the game speed.
     */
    fun rollMilkingParams() {
        variant = if (Random.nextBoolean()) 0 else 2
        isFast = Random.nextFloat() < 0.5f

        val rawMillis: Long = if (isFast) {
            10000L
        } else {
            RandomUtil.randomLong(10L, 30L) * 1000L
        }
        // Dividing by the time scale shortens the fill when the game runs faster: at time scale 2,
        // a 20 s roll becomes 10000 ms.
        fillDuration = (rawMillis / AdsState.timeScale).roundToLong()
    }

    /** Milking speed: ramps up from 1x to 8x over the first 25 cycles. */
    private fun computeSpeed(): Float {
        // Progress reaches 1 at cycle 25: at 5 cycles it is 0.2, giving 1.6x; at 25 cycles and
        // beyond it stays at 8x.
        val progress: Float = min(1f, ticks / 25f)
        // The floor of 1 keeps the early cycles from playing slower than normal; below cycle 4,
        // progress times 8 is under 1.
        return max(1f, progress * 8f)
    }

    /** Ends the interaction on the actor and finishes the script once its queued work is done. */
    private fun listenForCompletion(arenaActor: ScriptArenaActor) {
        // The callback runs after the commands queued before it, so the interaction ends only
        // after the final animation has played.
        arenaActor.addCallback {
            arenaActor.arenaActor.resetActivity()
            arenaActor.finish()
        }
    }

    override fun onThinkingA(arenaActor: ScriptArenaActor) {
        require(arenaActor is GrandmaBaseScript)
        update()

        // Both the grandma and the cow steps add to count.
        count = count + 1

        if (stepIndex == 0) {
            grandma.busyProperty.value = true

            setBucketUp(false)

            val path: String = getMilkPath("start")
            val command = PlayAnimationCommand(path)
            command.onEvent = { event ->
                if (event == "on") {
                    setBucketDown(true)
                }
            }

            arenaActor.addCommand(command)

            // Start filling the bucket, timed so the fill animation lasts fillDuration.
            arenaActor.addCallback {
                // startTime is set here, not when the script starts, so update stays idle and
                // timedOut stays false until the bucket actually begins to fill.
                startTime = Clock.now()

                val entry: SpineTrackEntry = bucket.spineObject2.setAnimation(0, "filling", false)
                entry.setAnimationStart(0.0f)

                val duration: Float = entry.trackDuration * 1000f

                // Speed factor that stretches or squeezes the "filling" track to last exactly
                // fillDuration: a 2000 ms track with a 10000 ms fill gives 0.2, so the bucket
                // fills at a fifth of normal speed.
                val scaleTime: Float = duration / fillDuration

                entry.setTimeScale(scaleTime)
            }
        } else {

            // Once timed out, grandma plays the ending instead of another cycle, so the last
            // milking cycle always finishes before the bucket is lifted off.
            if (timedOut) {
                val path: String = getMilkPath("end")
                val command2 = PlayAnimationCommand(path)
                command2.onEvent = { event ->
                    if (event == "off") {
                        setBucketDown(false)
                    }
                }

                arenaActor.addCommand(command2)

                listenForCompletion(arenaActor)
            } else {
                ticks = ticks + 1

                val command3 = MilkingActivity()

                arenaActor.addCommand(command3)
            }
        }
    }

    override fun onThinkingB(arenaActor: ScriptArenaActor) {
        require(arenaActor is CowBase) { "not ScriptCow, s=$arenaActor" }
        update()

        count = count + 1

        if (timedOut) {
            val path: String = "idle/moo_2_big"
            val command = MooAnimation(path)
            arenaActor.addCommand(command)

            listenForCompletion(arenaActor)
        } else {
            // The cow moos loudly only in fast sessions once the speed passes 2x, which is from
            // cycle 7 on (7/25 * 8 = 2.24); otherwise it waits 100 ms and is asked again.
            if ((this.isFast) && (computeSpeed() > 2f) == true) {
                val path: String = "idle/moo_2_big"
                arenaActor.addCommand(MooAnimation(path))
            } else {
                val delay_time: Long = 100
                arenaActor.addDelay(delay_time)
            }
        }
    }

    // Each think of either side checks the fill time (nothing ticks the pairing itself).
    private fun update() {
        // Zero means filling has not started yet; without this check, Clock.now() minus 0 would
        // exceed fillDuration at once and end the milking before it began.
        if (startTime == 0L) return

        if (Clock.now() - startTime > fillDuration) {
            timedOut = true
        }
    }

    /** One milking cycle; plays a random milking sound on each "milk" animation event. */
    private inner class MilkingActivity() : SpineCommand() {

        override fun onStart() {

            val animation: String = getMilkPath("milk")

            // Fast sessions read the speed again at the start of each cycle, so the ramp moves
            // forward one step per cycle.
            val track_data: AnimationData = AnimationData(animation, false, timeScale = if (isFast == true) computeSpeed() else baseSpeed)
            val entry: SpineTrackEntry? = script.actions.setAnimation(
                0,
                track_data,
            )

            if (entry != null) {
                entry.setListener { _, _, _, eventName ->
                    if (eventName == "milk") {
                        // Picks sample 1, 2 or 3 at random.
                        val samplePick = Random.nextInt(3) + 1  // 1..3
                        val loadedHandle = actor.sound.getArena().soundPool.loadSound("village/milking_${samplePick}.ogg")
                        actor.sound.playSound(loadedHandle)
                    }
                }
            }
        }

        override fun update(delta: Float) {
            // the cycle ends with its animation
            if (actor.trackEntries[0]?.isComplete != false) finish()
        }

        override fun getName(): String {
            return "milking"
        }
    }

    /**
     * Grandma waits at her spot until the cow is in the milking activity, then lifts the
     * bucket and walks to the cow.
     */
    inner class GrandmaWaitForCowState() : GrandmaBaseScript("ScriptGrandmaWaitCowOnTarget")
    {
        override fun onThink() {
            // If either side has left the milking activity, this wait is dropped instead of
            // walking to a cow that will not be milked.
            if (cow.isActivityActive(activityName) == false ||
                grandma.isActivityActive(activityName) == false)
            {
                cancel()
                return
            }

            // The cow is not in place yet; wait 100 ms and check again.
            if (cow.activity != activityName) {
                this.addDelay(100L)
                return
            }

            grandma.direction = 2

            setBucketUp(true)

            val interaction = grandma.stateMachine as GrandmaMilkingScript
            val target = GrandmaGoToCowSetup()
            val script: ScriptArenaActor = GoTargetGrandpaTask(target)
            script.flags = flags

            this.runScript(script)
        }

        override fun onExit() {
            grandma.reset()
        }

        override fun setUp() {
            grandma.setWorldPositionXZ(navigation.getNode(2).getPosition())
            grandma.playAnimation("idle/0")

            grandma.isVisible = true

            grandma.getLandscapeInfo().setGmtTimestamp("cow_milking_timestamp")

            // The bucket is taken here; setBucketUp, setBucketDown and the filling callback use it
            // and would fail on the lateinit if they ran first.
            bucket = grandma.bucket
            bucket.loadAsync {
                bucket.spineObject2.setAnimation(0, "empty", false)
            }
        }
    }

    /** The cow's backyard place next to the milking spot. */
    inner class BackyardCowSetup() :
        BehaviorActivity(VillageLevel.VillageLevelId.BACKYARD)
    {
        init {
            // The cow stands 80 units along the first axis from the milking spot, in line with it
            // on the second axis.
            this.x = this@GrandmaMilkingScript.localization.getNode(fullLevel).getPosition().toFloatArray()[0] + 80f
            this.z = (this@GrandmaMilkingScript.localization.getNode(fullLevel).getPosition().toFloatArray()[1])
            this.setDirection(2)
            this.snapped = true
            this.isActive = true
        }

        override fun createDefault(): CowBase {
            return BackyardCowBehavior()
        }

        /** The cow stands and moos until milking starts; leaves when the activity ends. */
        private inner class BackyardCowBehavior() : CowBase() {

            override fun onThink() {
                if (grandma.isActivityActive(activityName) == false
                    || cow.isActivityActive(activityName) == false
                ) {
                    val command: CommandGo = CommandGo()
                    command.setEndAtTarget(true)
                    addCommand(command)

                    startActivity()
                    return
                }

                // While grandma is milking, the cow queues nothing here; the milking script drives
                // it through planCow.
                if (grandma.activity == activityName) {
                    return
                }

                val `is`: Boolean = Random.nextFloat() < 0.5f
                if (`is`) {
                    val path: String = "idle/moo_2_big"
                    val command = MooAnimation(path)
                    addCommand(command)
                } else {
                    val path: String = "idle/moo_1"
                    val command = MooAnimation(path)
                    addCommand(command)
                }
            }

            override fun setUp() {
                val path: String = "walk/stay"
                cow.playAnimation(path)
                scriptCommands.velocity = app.geometry.Vec3(0f)
            }
        }
    }

    /** Grandma's place at the cow while milking. */
    inner class GrandmaGoToCowSetup() : ArenaTarget() {
        init {
            setNodeId(fullLevel)
            zOffset = -10.0f
            setDirection(2)
            snapped = true
            isActive = true
        }

        override fun createDefault(): Script {
            return GrandmaMilkingBehavior()
        }

        /**
         * Grandma goes to the cow and starts the interaction; if the milking activity has
         * ended she turns around with the full bucket and walks away.
         */
        private inner class GrandmaMilkingBehavior() : GrandmaBaseScript("goGrandmaMilking") {

            override fun isWalkAnimAllowed(baseAnim: String): Boolean {
                return false
            }

            override fun onThink() {
                if (grandma.isActivityActive(activityName) == false
                    || cow.isActivityActive(activityName) == false
                ) {
                    // Turning around, lifting the bucket and showing it full are queued as a
                    // callback, so they happen before the walk home that follows.
                    addCallback {
                        grandma.direction = DirectionUtil.mirrorDirection(grandma.direction)

                        setBucketUp(true)

                        bucket.spineObject2.setAnimation(0, "full", false)
                    }

                    val new_script: ArenaTarget = HomeTarget()
                    new_script.snapped = true

                    val arenaTarget: GoTargetGrandpaTask = GoTargetGrandpaTask(new_script)

                    runScript(arenaTarget)

                    addCommand(ResetAction())

                    return
                }

                // The cow is still on its way to the activity, so grandma stands idle and checks
                // again in 100 ms.
                if (cow.goingActivity == activityName) {

                    addCommand(SetAnimationFrameAction(grandma.idleAnimName()))

                    addDelay(100L)

                    return
                }

                // The cow's own interaction target is shown nowhere: grandma already stands at her
                // milking place by the cow (this target), so the interaction starts there.

                addCallback {
                    setInteraction(this@GrandmaMilkingScript)
                }
            }

            override fun onExit() {
                // Leaving this behavior always clears both bucket states so no carry item is left
                // attached.
                setBucketUp(false)
                setBucketDown(false)
            }

            override fun setUp() {
                scriptCommands.velocity = app.geometry.Vec3(0f)

                grandma.playAnimation("idle/0")
            }

        }

    }

    /** Grandma carries the bucket in her hand. */
    private fun setBucketUp(w: Boolean) {
        // A repeated call with the same state does nothing, so carry items are not removed and
        // added again.
        if (bucketUp == w) return
        bucketUp = w
        if (bucketUp) {
            // Up and down exclude each other: lifting first clears the on-ground state. The
            // recursion stops because bucketUp is already set, so setBucketDown(false) returns
            // without calling back.
            setBucketDown(false)
            grandma.removeCarriedItem("bucket")
            grandma.addCarryItem(
                grandma.direction,
                2,
                "bucket",
                bucket,
                0f,
                1f,
                Vec2(0f, -30f),
            )
        } else {
            grandma.removeCarriedItem("bucket")
        }
    }

    /** The bucket stands on the ground under the cow. */
    private fun setBucketDown(x: Boolean) {
        if (bucketDown == x) return
        bucketDown = x
        if (bucketDown) {
            // The mirror of setBucketUp: bucketDown is set first, so the nested setBucketUp(false)
            // cannot call back into this method.
            setBucketUp(false)
            grandma.removeCarriedItem("bucket")
            grandma.spineObject.removeSkeletonFromSlot("bucket")
            grandma.addCarryItem(
                2,
                4,
                "bucket",
                bucket,
                0f,
                1f,
                Vec2(0f, 30f),
            )
        } else {
            grandma.removeCarriedItem("bucket")
        }
    }

    fun getMilkPath(name: String): String {
        var prefix: String = "milk/" + name
        // Variant 2 adds a suffix: "start" becomes "milk/start2"; any other variant gives
        // "milk/start".
        if (variant == 2) prefix = prefix + "2"
        return prefix
    }

    companion object

}

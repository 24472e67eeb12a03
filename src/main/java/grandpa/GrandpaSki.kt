/*
 * Runs a winter skiing scene for the grandpa character. Each pass places him off one edge of a
 * randomly chosen level, and a MoveSkiAction pushes him across until he leaves the viewport. The
 * Spine clip on track 0 shapes the motion: sampleSpeed feeds the actor's angle function from frame
 * windows, and getPhaseOffset adds a sideways push during ski/walk. Track listeners play ski
 * sounds and chain to the next clip. Event-bus messages toggle a slower walk near the road, and
 * onThink schedules new passes and eventually an exit.
 */
package grandpa

import actions.FinishAction as ExitAction
import app.animation.SpineActor
import app.arena.EventBus
import app.arena.ArenaLayout
import app.arena.FinishTask
import app.geometry.Vec2
import kotlin.random.Random
import app.random.RandomUtil
import rs.core.log
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import app.physics2.Command
import app.util.DirectionUtil
import app.scene.walk.VillageLevel.VillageLevelId

class GrandpaSki : GrandpaBase("grandpa_ski"), EventBus.Listener<EventBus.Event> {
    /**
     * Set by a beware_road event and cleared by a disappear event whose sender's actor is named
     * tractor; while set, the ski/walk windows in sampleSpeed return 1 instead of 2.
     */
    private var bewareRoad = false
    /**
     * Counts onThink passes and is never reset, so once it reaches maxUpdates every later pass
     * rolls for an exit.
     */
    private var updateCount = 0

    /**
     * When this equals run_through, the skin override is dropped, the start is fixed on ROAD with
     * a FinishTask, and pickNextAnim plays no clip.
     */
    var mode: String? = null

    /**
     * applySpeed reads this value, so the placeAt call in doStart applies the speed of this
     * default before pickNextAnim picks a clip.
     */
    private var currentAnim = "ski/push2"

    private val walkAnims = arrayOf("ski/push2", "ski/walk2", "ski/walk")

    private var maxUpdates = 4

    override fun onEnter() {
        actor.setLevelId(ArenaLayout.BaseId.DEFAULT.undefined)
        eventBus.addListener(this)
    }

    override fun doStart() {
        scriptCommands.inertiaMode = SpineActor.InertiaMode.INERTIA
        scriptCommands.setDamping(0.5f)
        scriptCommands.setEnabled(false)
        actor.setAngleFunction { name, frame ->
            sampleSpeed(name, frame)
        }
        grandpa.setSkinOverride(if (mode == "run_through") null else "sport2")

        resetAnimation()

        if (mode == "run_through") {
            placeAt(1, VillageLevelId.ROAD)
            add(FinishTask())
        } else placeAt(DirectionUtil.getDefaultDirection(), chooseSide())

        eventBus.subscribe("beware_road", this)
        eventBus.subscribe("disappear", this)

        pickNextAnim()
    }

    /**
     * Starts a pass: the actor is put on the base Y of level side and off the viewport on the dir
     * side, faces the mirrored direction, and gets a MoveSkiAction aimed at the opposite
     * off-viewport X.
     */
    private fun placeAt(dir: Int, side: VillageLevelId) {
        direction = DirectionUtil.mirrorDirection(dir)

        val location = actor.levelRegistry.requireLevel(side)
        actor.setLevelId(side)
        actor.worldZ = location.baseY
        arenaActor.worldX = actor.getOffViewportWorldX(dir)

        add(MoveSkiAction(actor.getOffViewportWorldX(DirectionUtil.mirrorDirection(dir))))

        applySpeed()
    }

    private fun applySpeed() {
        // Example: a positive direction sign with ski/push2 gives 0.5 * 0.5 * 12 = 3 for the x
        // component; an unknown clip gives 0.
        val estimate = DirectionUtil.getSignOf(direction) * 0.5f * 0.5f
        scriptCommands.velocity.getComponents()[2] = 0f

        val offset = scriptCommands.velocity
        offset.getComponents()[0] = estimate * when(currentAnim) {
                "ski/push2" -> 12f
                "ski/walk2" -> 8f
                "ski/walk" -> 4f
            else -> 0f
        }
    }

    // Frame ranges are converted to seconds at 30 frames per second
    private fun sampleSpeed(name: String, frame: Float): Float {
        // Returns a speed only while track 0's time falls in one of the clip's two push windows, 0
        // outside them and NaN for an unknown name. Example: ski/push2 at 0.2 s lies in
        // 0.133..0.433 s, so it returns 6. It throws if track 0 is empty.
        val entry = spineObject.state.getCurrent(0) ?: error("Required value was null.")
        val seconds = entry.trackTime
        when (name) {
            "ski/push2" -> {
                val range1 = 4 / 30f..13 / 30f
                val range2 = 48 / 30f..60 / 30f
                if (range1.contains(seconds) || range2.contains(seconds)) {
                    return 12f * 0.5f
                }
            }
            "ski/walk2" -> {
                val range1 = 4 / 30f..14 / 30f
                val range2 = 33 / 30f..44 / 30f
                if (range1.contains(seconds) || range2.contains(seconds)) {
                    return 8f * 0.5f
                }
            }
            "ski/walk" -> {
                val range1 = 10 / 30f..21 / 30f
                val range2 = 32 / 30f..46 / 30f
                if (range1.contains(seconds) || range2.contains(seconds)) {
                    return (if (bewareRoad) 2f else 4f) * 0.5f
                }
            }
            else -> return Float.NaN
        }
        return 0f
    }

    override fun isAvailable(): Boolean =
        !environment.isLocked && getSeason() == "winter"

    /**
     * Gives a lateral offset only for ski/walk: -1.01 in frames 10..21, 0.99 in frames 32..43 and
     * -0.01 between them. Any other clip, or an empty track 0, gives 0.
     */
    fun getPhaseOffset(): Float {
        val entry = spineObject.state.getCurrent(0) ?: return 0f
        val name = entry.animationName
        val seconds = entry.trackTime
        if (name == "ski/walk") {
            if ((10 / 30f..21 / 30f).contains(seconds)) {
                return -1.01f
            }
            if ((32 / 30f..43 / 30f).contains(seconds)) {
                return 0.99f
            }
            return -0.01f
        }
        return 0f
    }

    private fun playSoundEvent(track: Int, name: String, eventName: String) {
        // Only snd events on track 5 make sound; for those events, a clip other than the three ski
        // clips throws.
        if (track != 5) return
        if (eventName != "snd") return
        when (name) {
            "ski/walk" -> {
                arenaActor.sound.loadSound("village/ski_short.ogg", volume = 1f)
            }
            "ski/walk2", "ski/push2" -> {
                arenaActor.sound.loadSound("village/ski_long.ogg", volume = 1f)
            }
            else -> error("Unexpected name")
        }
    }

    private fun chooseSide(): VillageLevelId =
        RandomUtil.selectRequiredPair(0.5f to VillageLevelId.ROAD, 0.5f to VillageLevelId.BACKYARD)

    override fun onThink() {
        addDelay(RandomUtil.randomLong(5000, 15000))

        // The new pass starts from the off-viewport position on the side where the actor now sits,
        // as judged by the sign of worldX.
        val dir = if (arenaActor.worldX > 0f) 2 else 1
        placeAt(dir, chooseSide())

        updateCount++
        if (updateCount >= maxUpdates) {
            // After the fourth pass, each pass has an even chance of queueing the exit.
            if (Random.nextFloat() < 0.5f) {
                add(ExitAction())
            }
        }
    }

    override fun onEvent(event: EventBus.Event) {
        if (isLogging) {
            log("===" + arenaActor.name + ".onEvent(" + event.type + ")")
        }

        when (event.type) {
            "beware_road" -> {
                bewareRoad = true
                // Drops the listener on the first track entry before queueing four ski/walk plays,
                // so that entry's handlers stop running.
                val entry1 = actor.getTrackEntries()[0]
                entry1?.removeListener()
                playAnim("ski/walk", 4)
            }
            "disappear" -> {
                // Throws if the event has no sender.
                val controller = event.sender ?: error("Required value was null.")
                if (controller.actor.name == "tractor") {
                    bewareRoad = false
                }
            }
        }
    }

    /**
     * Moves the skier along x at the actor's turn speed until he leaves the viewport, then hides
     * him and clears his velocity.
     */
    class MoveSkiAction(private val targetX: Float) : Command() {
        private val ski: GrandpaSki
            get() = script as GrandpaSki

        override fun onStart() {
            ski.arenaActor.isVisible = true
        }

        override fun update(dt: Float) {
            val moveVector = Vec2(DirectionUtil.getSignOf(ski.arenaActor.direction) * 1f, 0f)
            val baseVelocity = moveVector.scale(ski.actor.getTurnSpeed())
            // The tangent is the move vector turned a quarter; for a move along x it points along
            // y, so the phase offset pushes sideways.
            val tangent = Vec2(-moveVector.components[1], moveVector.components[0])
            val offset = tangent.scale(ski.getPhaseOffset() * DirectionUtil.getSignOf(ski.direction))

            val velocity = baseVelocity.plus(offset)
            ski.scriptCommands.applyGroundForce(velocity, dt, dt)
            // Finishing here, rather than at targetX, ends the pass.
            if (ski.actor.isOffViewportX()) finish()
        }

        override fun finish() {
            ski.arenaActor.isVisible = false
            val offset = ski.scriptCommands.velocity
            // Zeroing all three components keeps leftover motion out of the next pass.
            offset.getComponents()[0] = 0f
            offset.getComponents()[1] = 0f
            offset.getComponents()[2] = 0f
            super.finish()
        }

        /**
         * targetX is used only in this name.
         */
        override fun getName(): String = "moveSki(targetX=$targetX)"
    }

    private fun pickNextAnim() {
        currentAnim = walkAnims[random.nextInt(walkAnims.size)]
        // In run_through mode the random pick is replaced by ski/push2, and no clip is played.
        if (mode == "run_through") {
            currentAnim = "ski/push2"
            return
        }
        // nextInt(2, 5) gives 2, 3 or 4 plays.
        playAnim(currentAnim, random.nextInt(2, 5))
    }

    private fun playAnim(name: String, repeat: Int) {
        currentAnim = name
        // Queues repeat - 1 plays on track 0 that only handle sounds, then one last play whose
        // listener also chains. Example: repeat 3 gives two plain entries and one chaining entry.
        // The fourth argument is false only for the first play.
        repeat(repeat - 1) { i ->
            val entry = actions.play(0, name, false, i > 0)
                ?: error("Required value was null.")
            entry.setListener { state, trackIndex, trackEntry, eventName ->
                handleEvent(name, state, trackIndex, trackEntry, eventName)
            }
        }

        val entry = actions.play(0, name, false, true)
            ?: error("Required value was null.")
        entry.setListener { state, trackIndex, trackEntry, eventName ->
            handleEventRepeat(name, state, trackIndex, trackEntry, eventName)
        }
    }

    private fun handleEvent(name:String, state: SpineAnimationState, trackIndex: Int, trackEntry: SpineTrackEntry, eventName: String) {
        playSoundEvent(trackIndex, name, eventName)
    }

    private fun handleEventRepeat(name:String, state: SpineAnimationState, trackIndex: Int, trackEntry: SpineTrackEntry, eventName: String) {
        playSoundEvent(trackIndex, name, eventName)
        // An event on track index 3 reaching the last entry starts the next random clip, which
        // keeps the chain going.
        when (trackIndex) {
            3 -> {
                pickNextAnim()
            }
        }
    }
}

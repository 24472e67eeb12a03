package app.geometry2

import app.landscape4.BaseScreen
import app.thunder.ContextDelta
import app.random.RandomSource
import app.util.GuideGate
import kotlin.math.roundToInt
import rs.core.event.ChangeListener
import app.time.TimeEvent
import app.time.TimeSchedule
import time.TimeUtils
import app.time.Timer
import kotlin.math.abs

/**
 * Spawns [ActorSlot] creatures while the "wake" event of the [schedule] is active.
 *
 * The [schedule] holds two daily events: "sleep" and "wake" (derived from the
 * location's day cycle). When the current event is "wake" and the
 * weather permits, creatures are spawned one at a time on a timer.
 *
 * Also spawns creatures on the key "q".
 */
class SeaSleepController : BaseScreen() {

    val sea: RealWorld
        get() = parent as RealWorld

    private var schedule: TimeSchedule? = null
    private val timer = Timer(1000, 1)

    private var wakeActive = false
    private var creatureCount = 0

    private val timerTickListener = TimerTickListener()
    private val eventChangeListener = EventChangeListener()

    private inner class EventChangeListener : ChangeListener<TimeEvent> {
        override fun onEvent(value: TimeEvent) {
            onScheduleChanged()
        }
    }

    private inner class TimerTickListener : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            onTimerFired()
        }
    }

    override fun onInit() {
        schedule = TimeSchedule(context.time)
    }

    override fun onAttach() {
        rebuildSleepEvents()
        creatureCount = computeCreatureCount()
        wakeActive = isWakeActive()
        if (wakeActive) wakeCreatures()
        // Listeners are added after the first state is set, so the initial spawn is not repeated
        // by a change event.
        checkNotNull(schedule).onChange.add(eventChangeListener)
        timer.onTick.add(timerTickListener)
        scheduleNextTick()
    }

    override fun onDispose() {
        schedule?.dispose()
    }

    /** Rebuilds the events and refreshes the state when the context changes. */
    override fun onDelta(delta: ContextDelta) {
        // Only a full change or a time change can move the day cycle, temperature or sky that this
        // depends on.
        if (!delta.all && !delta.timeChanged) return
        rebuildSleepEvents()
        updateState()
    }

    override fun onDetached() {
        disposeChildren()
        checkNotNull(schedule).onChange.remove(eventChangeListener)
        timer.onTick.remove(timerTickListener)
        timer.stop()
    }

    /**
     * Re-arms or stops the spawn timer, since scheduleNextTick only arms it while running is true.
     */
    override fun onActiveChanged(value: Boolean) {
        scheduleNextTick()
    }

    /** Computes the maximum creature count based on temperature and sky. */
    private fun computeCreatureCount(): Int {
        val w = context.weather
        // A NaN temperature is treated as 10, which maps to round(1 + 9 * 6 / 29) = round(2.86) =
        // 3 creatures.
        val t = w.temperature.get().let { if (it.isNaN()) 10f else it }
        // Zero or below-zero temperature allows no creatures.
        if (t <= 0f) return 0

        // Maps 1..30 degrees onto 1..7 creatures; e.g. 30 gives 7.
        val max = GuideGate.map(t, 1f, 30f, 1f, 7f).roundToInt()
        return if (w.sky.isBlocking.get()) 0 else max
    }

    /** Returns true if the current time event is "wake" and creatures are allowed. */
    private fun isWakeActive(): Boolean = checkNotNull(schedule).currentEventName() == "wake" && computeCreatureCount() != 0

    /** Rebuilds the schedule with sleep/wake events from the location's cycle. */
    private fun rebuildSleepEvents() {
        val cycle = context().location().dayCycle()
        val w = cycle.dayStart()
        val s = cycle.dayEnd()
        val e = mutableListOf<TimeEvent>()
        // A zero start or end leaves the schedule with no events, so currentEventName can never be
        // "wake".
        if (w != 0L && s != 0L) {
            // Sleep starts one unit after the day end time of day.
            e.add(TimeEvent(TimeUtils.timeOfDay(s) + 1, "sleep"))
            e.add(TimeEvent(TimeUtils.timeOfDay(w), "wake"))
        }
        checkNotNull(schedule).setEvents(e)
    }

    /** Spawns a single creature; a [mode] of -1 picks a random spawn mode. Returns null if it could not be placed. */
    private fun spawnCreature(mode: Int = -1): ActorSlot? {
        val m = if (mode == -1) selectSpawnMode() else mode
        val slot = ActorSlot(m)
        addChild(slot)
        // A slot without a body could not be placed, so it is removed again to keep children.size
        // equal to the live creatures that the spawn limit counts.
        if (slot.body == null) {
            removeChild(slot)
            return null
        }
        return slot
    }

    /** Selects a spawn mode with weighted random distribution. */
    private fun selectSpawnMode(): Int {
        val r = RandomSource.nextFloat()
        return when {
            // Mode 2 has a 20% chance, mode 1 40% and mode 0 40%.
            r < 0.2f -> 2
            r < 0.6f -> 1
            else -> 0
        }
    }

    /** Full state refresh: re-reads creature count and wake state. */
    private fun updateState() {
        var dirty = false
        // Wake state
        val nowWake = isWakeActive()
        if (wakeActive != nowWake) {
            wakeActive = nowWake
            dirty = true
        }
        // Creature count
        val nowCount = computeCreatureCount()
        if (creatureCount != nowCount) {
            creatureCount = nowCount
            dirty = true
        }
        if (dirty) {
            // Any change drops all creatures and respawns the full set, rather than adjusting the
            // existing ones.
            disposeChildren()
            if (wakeActive) wakeCreatures()
            scheduleNextTick()
        }
    }

    // -- Wake creature spawning -----------------------------------------------

    /**
     * Spawns [creatureCount] creatures at once and calls [ActorSlot.appear] on each.
     */
    private fun wakeCreatures() {
        repeat(creatureCount) {
            spawnCreature()?.appear(true)
        }
    }

    private fun onScheduleChanged() {
        updateState()
    }

    private fun onTimerFired() {
        spawnCreature()?.start()
        scheduleNextTick()
    }

    private fun scheduleNextTick() {
        // The timer runs only while the screen is running, "wake" is active and fewer children
        // exist than creatureCount; stopping first means it is never left running from an older
        // delay.
        val need = isPlaying() && wakeActive && creatureCount > children.size
        timer.stop()
        if (!need) return

        val tile = getScaleFactor()
        val speedBoost = computeSpeedBoost()
        // Speed boost is never zero (its magnitude is at least 0.8), so only a zero scale() can
        // make this divide by zero.
        val delayS = 1f / abs(speedBoost * tile)
        // The interval is spread over all creatures, in milliseconds.
        val wakeDuration = delayS * 50f * 1000f
        // With creatureCount 5, that 62500 ms becomes a 12500 ms delay per spawn; creatureCount is
        // above zero here because need was true.
        val delay = (wakeDuration / creatureCount).toLong()
        timer.setDelay(delay)
        timer.reset()
        timer.start()
    }

    fun computeSpeedBoost(): Float {
        val s = context.timeSpeed()
        // s_clamped = 4*sign(s) when |s|<4, else s
        // result    = s_clamped * |s_clamped| * 0.05
        val sc = if (abs(s) < 4f) (if (s > 0f) 4f else -4f) else s
        return sc * abs(sc) * 0.05f
    }

    // -- On-demand spawn ------------------------------------------------------

    override fun handleKey(key: String): Boolean {
        if (key != "q") return false
        spawnCreature(-1)?.start()
        return true
    }

    fun onCreatureReleased(actor: ActorSlot?) {
        actor?.dispose()
        // Replaces a released creature only while the total stays below creatureCount; the key "q"
        // can spawn past that limit.
        if (creatureCount > children.size) {
            spawnCreature()?.start()
        }
    }
}

package timer

import rs.core.event.EventDispatcher

/**
 * The frame clock of a renderer: each rendered frame calls [update] with its length, which sets
 * [delta] and tells the [onTick] listeners (scripts and animations advance by it).
 */
class FrameTimer {
    /** Time of the current frame, ms, pauses left out. */
    var time = 0L

    /** Length of the last frame, ms. */
    var delta = 0L
        private set

    val onTick = EventDispatcher<Long>()

    val tickEvents: EventDispatcher<Long>
        get() = onTick

    /** How fast the frame's time runs against the clock's; nothing shown speeds it, so 1. */
    var timeScale = 1f

    fun update(dt: Long) {
        delta = dt
        onTick.dispatch(dt)
    }

    // a spawner's timer as a plain function (MouseSpawner)
    private val tickFunctions = HashMap<(Long) -> Unit, rs.core.event.ChangeListener<Long>>()

    /** Calls [listener] with each frame's length (once, however often it is added). */
    fun addTickListener(listener: (Long) -> Unit) {
        onTick.add(tickFunctions.getOrPut(listener) { rs.core.event.ChangeListener { listener(it) } })
    }

    /** Puts [listener] in place of its earlier registration, so it is called once a frame. */
    fun setTickListener(listener: (Long) -> Unit) {
        removeTickListener(listener)
        addTickListener(listener)
    }

    /** Stops calling [listener] (MouseSpawner, when it is detached). */
    fun removeTickListener(listener: (Long) -> Unit) {
        tickFunctions.remove(listener)?.let { onTick.remove(it) }
    }

    /** Drops the listeners and the last frame's length. */
    fun clear() {
        onTick.removeAll()
        delta = 0L
    }
}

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

    /** Drops the listeners and the last frame's length. */
    fun clear() {
        onTick.removeAll()
        delta = 0L
    }
}

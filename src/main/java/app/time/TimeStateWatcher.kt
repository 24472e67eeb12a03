package app.time

import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher

/** Tells its listeners (onChange) of each change of the moment it watches, until disposed. */
class TimeStateWatcher(private val timeState: ForecastState) {
    val onChange = EventDispatcher<Any?>()

    private val listener = ChangeListener<ForecastState> { onChange.dispatch(it) }

    init {
        timeState.onChange.add(listener)
    }

    fun dispose() {
        timeState.onChange.remove(listener)
    }
}

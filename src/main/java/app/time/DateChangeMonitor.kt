package app.time

import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import time.TimeUtils

/**
 * Dispatches [events] when the moment's local date changes: when the moment is moved to another
 * day or, as the clock runs, at the minute tick after midnight.
 */
class DateChangeMonitor(private val moment: ForecastState) {
    val events = EventDispatcher<Any?>()
    private var day = TimeUtils.getDay(moment.getLocalTime())
    private val timer = Timer(TimeUtils.MINUTE)

    private val momentListener = object : ChangeListener<ForecastState> {
        override fun onEvent(value: ForecastState) {
            check()
        }
    }

    private val tickListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            check()
        }
    }

    init {
        moment.onChange.add(momentListener)
        timer.onTick.add(tickListener)
        timer.start()
    }

    fun dispose() {
        timer.stop()
        timer.onTick.remove(tickListener)
        moment.onChange.remove(momentListener)
    }

    private fun check() {
        val d = TimeUtils.getDay(moment.getLocalTime())
        if (d == day) return
        day = d
        events.dispatch(null)
    }
}

/** The date monitor under the name that the day's weather facts use. */
typealias TemperatureWatcher = DateChangeMonitor

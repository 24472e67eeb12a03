package app.time

import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import time.TimeUtils

/**
 * A daily schedule of events on a moment's local time. The current event is the last one whose
 * hour has passed that day, or, before the first, the day before's last. [onChange] dispatches
 * the new event when another one becomes current: when the events or the moment change, or, as
 * the clock runs, at the minute ticks.
 */
class TimeSchedule(private val moment: ForecastState) {
    val onChange = EventDispatcher<TimeEvent>()
    private var events: List<TimeEvent> = emptyList()
    private var current: TimeEvent? = null
    private val timer = Timer(TimeUtils.MINUTE)

    private val momentListener = object : ChangeListener<ForecastState> {
        override fun onEvent(value: ForecastState) {
            refresh()
        }
    }

    private val tickListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            refresh()
        }
    }

    init {
        moment.onChange.add(momentListener)
        timer.onTick.add(tickListener)
        timer.start()
    }

    fun setEvents(events: List<TimeEvent>) {
        this.events = events.sortedBy { it.hour }
        refresh()
    }

    fun currentEventName(): String? = current?.name

    fun dispose() {
        timer.stop()
        timer.onTick.remove(tickListener)
        moment.onChange.remove(momentListener)
    }

    /** Makes the event of the moment's time current, dispatching it when it changed. */
    private fun refresh() {
        val hour = TimeUtils.timeOfDay(moment.getLocalTime())
        val event = events.lastOrNull { it.hour <= hour } ?: events.lastOrNull()
        if (event === current) return
        current = event
        if (event != null) onChange.dispatch(event)
    }
}

/** The schedule under the name that the sleep lights use. */
typealias SleepMonitor = TimeSchedule

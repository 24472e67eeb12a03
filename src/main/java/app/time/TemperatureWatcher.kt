package app.time

import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher

/**
 * Watches a moment for the day's weather facts (temperature range, season, sun and moon) that
 * MomentWeather keeps: onChange is dispatched when the moment moves to another local day.
 */
class TemperatureWatcher(private val moment: ForecastState) {
    val onChange = EventDispatcher<Any?>()
    private var dayStart = moment.dayStart

    private val momentListener = ChangeListener<Any?> {
        val day = moment.dayStart
        if (day != dayStart) {
            dayStart = day
            onChange.dispatch(null)
        }
    }

    init {
        moment.onChange.add(momentListener)
    }

    fun dispose() {
        moment.onChange.remove(momentListener)
        onChange.removeAll()
    }
}

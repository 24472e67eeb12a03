package app.timescale

import app.weather3.WeatherPeriod

/**
 * Picks the forecast period that a time bar cell shows: among the periods from the cell's time to
 * the next cell's, the first with precipitation, else the first one (TimeBarWidget then moves the
 * cell's label to a later precipitation start).
 */
class CellGrouper {
    private var source: ((Long, Long) -> List<WeatherPeriod>)? = null

    /** Gives the forecast periods between two GMT times. */
    fun setSource(value: (Long, Long) -> List<WeatherPeriod>) {
        source = value
    }

    fun periodAt(times: List<TimeStamp>, index: Int): WeatherPeriod? {
        val from = times[index].epochMilli
        val to = if (index + 1 < times.size) times[index + 1].epochMilli else from + 3_600_000L
        val periods = source?.invoke(from, maxOf(to, from + 1)) ?: return null
        return periods.firstOrNull { it.weather.sky.precipitation.isPrecipitating() } ?: periods.firstOrNull()
    }
}

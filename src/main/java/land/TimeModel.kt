package land

import app.thunder.LandscapeContext

/**
 * The landscape's time and weather as its spawners read them (StorksPart): the moment's local
 * date and clock, and whether the weather is stormy (a thunderstorm).
 */
class TimeModel(private val context: LandscapeContext) {
    /** The moment's local time, in ms. */
    class Date(private val timeMs: Long) {
        fun getTimeMs(): Long = timeMs
    }

    inner class Clock {
        fun currentMs(): Long = context.moment.localTime
    }

    inner class Weather {
        fun isStormy(): Boolean = context.weather.sky.thunderstorm.getHave()
    }

    val clock = Clock()

    val weather = Weather()

    fun getDate(): Date = Date(context.moment.localTime)
}

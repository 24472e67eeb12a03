/*
 * Caches one forecast and one timestamp per day part, along with the last error. It also provides
 * helpers that map a time to a day part and a moment's weather to a precipitation code.
 */
package yo.notification.rain

import rs.core.RsError
import time.TimeUtils
import app.weather3.MomentWeather
import app.weather.model.Precipitation

// One slot per day part: 0 morning, 1 noon, 2 evening, 3 night
class ForecastCache {
    var forecasts: Array<MomentWeather?> = arrayOfNulls<MomentWeather>(4)
        private set
    /**
     * resetTimestamps replaces this array instead of clearing it, so an old reference to the array
     * keeps its values.
     */
    var timestamps: LongArray = LongArray(4)
        private set
    var morningForecast: MomentWeather?
        get() = forecasts[0]
        set(weather) {
            forecasts[0] = weather
        }
    val nightForecast: MomentWeather?
        get() = forecasts[3]

    var error: RsError? = null

    fun resetTimestamps() {
        timestamps = LongArray(4)
    }

    companion object {
        // -1 none, 1 rain, 2 hail, 3 thunderstorm
        fun getPrecipitationType(weather: MomentWeather): Int {
            var type = -1
            val precipitation: Precipitation = weather.sky.precipitation
            if (precipitation.isRain()) {
                type = 1
            } else if (precipitation.isHail()) {
                type = 2
            }
            // Thunderstorm is checked last and overrides rain or hail, so rain with thunder
            // returns 3.
            if (weather.sky.thunderstorm.getHave()) {
                type = 3
            }
            return type
        }

        // Morning 5-11 h, noon 12-16 h, evening 17-21 h, night otherwise
        fun getDayPartIndex(time: Long): Int {
            // Examples: hour 16 gives 1, hour 22 gives 3, and hour 4 also gives 3 because early
            // hours count as night.
            val hoursOfDay = TimeUtils.getHour(time)
            if (5 <= hoursOfDay && hoursOfDay < 12) {
                return 0
            }
            if (12 <= hoursOfDay && hoursOfDay < 17) {
                return 1
            }
            return if (17 <= hoursOfDay && hoursOfDay < 22) {
                2
            } else 3
        }
    }
}

/*
 * Stores the report count and the keep time in the userWeather node; both setters hand the old and
 * new value to invalidateOnChange.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils
import yo.core.options.OptionsNode

/**
 * The user's weather reports: how many were sent and how long a reported weather is kept.
 */
object UserWeatherOptions : OptionsNode("userWeather") {
    /**
     * One hour: 60 × 60 × 1000 = 3600000 ms, the keep time used when none is stored.
     */
    private const val KEEP_WEATHER_MS = 3600000L

    var reportCount = 0
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    var keepWeatherMs = KEEP_WEATHER_MS
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(json: JsonObject?) {
        // A missing count reads as 0.
        reportCount = JsonUtils.getInt(json, "reportCount", 0)
        keepWeatherMs = JsonUtils.getLong(json, "keepWeatherMs", KEEP_WEATHER_MS)
    }

    override fun doWriteJson(json: MutableMap<String, JsonElement>) {
        JsonUtils.putInt(json, "reportCount", reportCount)
        JsonUtils.setLong(json, "keepWeatherMs", keepWeatherMs)
    }
}

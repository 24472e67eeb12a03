package yo.lib.mp.model.debug

import kotlinx.serialization.json.JsonObject

/**
 * Rebases the canned weather JSON of the debug scenes and shots onto the current time. Which keys
 * of that JSON hold times is shown nowhere in the code, so the JSON is handed back unchanged.
 */
object DebugWeatherUtil {
    fun adjustCurrentDomStartTime(json: JsonObject, startTime: Long): JsonObject = json

    fun adjustForecastDomStartTime(json: JsonObject, shift: Float): JsonObject = json
}

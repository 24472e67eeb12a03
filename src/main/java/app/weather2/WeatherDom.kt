package app.weather2

import kotlinx.serialization.json.JsonObject

/**
 * A weather JSON set in place of a location's loaded weather (the debug scenes' and shots' canned
 * weather: ForecastState.currentDom/forecastDom); null is none. How such JSON would replace the
 * loaded weather is shown nowhere, so it is only kept ([json]) and nothing reads it.
 */
class WeatherDom {
    var json: JsonObject? = null
        private set

    fun setDom(value: JsonObject?) {
        json = value
    }
}

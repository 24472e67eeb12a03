/*
 * Checks the text shown for a moment's wind, humidity, visibility, dew point and temperature. It
 * does so first in English and then with a Russian string source, and also checks that a forced
 * moment shows no wind. The Localizer is global, so it is set back to English after the test.
 */
package app.weather3

import i18n.Localizer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class WeatherTextTest {
    @After
    fun englishAgain() {
        Localizer.stringSource = null
        Localizer.loadResources("en")
    }

    @Test
    fun describesTheMomentsParametersInTheCurrentUnitsAndLanguage() {
        val weather = MomentWeather()
        weather.updateFromJson(Json.parseToJsonElement("""{"temperature":{"value":20},"humidity":{"value":0.5},
            "wind":{"speed":{"value":5},"gusts":{"speed":9},"direction":{"value":45}},"visibility":{"value":"1500"}}""").jsonObject)
        weather.update()

        // Speed and gust are joined as a range, so 5 and 9 give 5-9.
        assertEquals("5-9 m/s", WeatherText.describeWindSpeed(weather))
        // 45 degrees reads as NE.
        assertEquals("NE", WeatherText.describeWindDirection(weather))
        // A humidity of 0.5 is shown as 50%.
        assertEquals("Humidity 50%", WeatherText.describeHumidity(weather))
        // under 2 km the distance is shown in metres
        assertEquals("Visibility 1500 m", WeatherText.describeVisibility(weather))
        // 20 degrees at 0.5 humidity rounds to a dew point of 9.
        assertEquals("Dew point 9°", WeatherText.describeDewPoint(weather))
        assertEquals("20°C", WeatherText.formatWeatherTemperature(weather, true))

        // Only the strings in this map are translated; the numbers stay as before.
        Localizer.stringSource = { mapOf("Humidity" to "Влажность", "m/s" to "м/с") }
        Localizer.loadResources("ru")
        assertEquals("Влажность 50%", WeatherText.describeHumidity(weather))
        assertEquals("5-9 м/с", WeatherText.describeWindSpeed(weather))

        // a forced moment shows no wind
        weather.updateForced(true)
        assertEquals("?", WeatherText.describeWindSpeed(weather))
    }
}

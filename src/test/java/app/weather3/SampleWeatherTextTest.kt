package app.weather3

import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The weather server's sample input as the app reads it: Lisbon's current humidity shows as the inspector shows it. */
class SampleWeatherTextTest {
    @Test
    fun theSamplesHumidityIsAPercentOfAFraction() {
        val lisbon = Json.parseToJsonElement(File("src/test/resources/weatherserver/sample/2267057.json").readText()).jsonObject
        val weather = MomentWeather()
        weather.updateFromJson(lisbon.getValue("current").jsonObject)
        weather.update()
        assertEquals("Humidity 64%", WeatherText.describeHumidity(weather))
    }
}

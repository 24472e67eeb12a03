/*
 * Checks that one moment of weather is read from JSON with its derived values filled in by
 * update(), and that an error entry alone clears it. The second test checks that precipitation set
 * by hand survives clone and that copyFrom takes the source's provider.
 */
package app.weather3

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MomentWeatherTest {
    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject

    @Test
    fun readsAMomentFromJsonAndDerivesItsParameters() {
        val weather = MomentWeather()
        var changes = 0
        // Counts change notices; the first test expects one across the read and update() together.
        weather.changeNotifier.add { changes++ }
        weather.updateFromJson(json("""{"temperature":{"value":20},"humidity":{"value":0.5},
            "wind":{"speed":{"value":5},"gusts":{"speed":9},"direction":{"value":45}},
            "sky":{"clouds":{"value":"overcast"},"precipitation":{"mode":"rain","intensity":"heavy"}},
            "updateTime":{"value":"2026-12-14T10:00:00.000Z"},"provider":{"id":"yrno"},"station":{"id":"s1"}}"""))
        // update() derives the dew point and visibility that the JSON leaves out.
        weather.update()

        assertEquals(1, changes)
        assertTrue(weather.hasWeather)
        assertEquals(20f, weather.temperature.value, 0f)
        assertEquals(9f, weather.wind.gusts.value, 0f)
        assertEquals("yrno", weather.providerId)
        assertEquals("s1", weather.stationId)
        assertTrue(weather.updateTime.millis > 0)
        // derived: dew point from temperature and humidity, visibility from heavy rain
        assertEquals(9.3f, weather.dewPoint.value, 0.1f)
        // No visibility is given; heavy rain gives 1000 as the distance.
        assertEquals(1000f, weather.visibility.getDistance(), 0f)
        assertTrue(weather.isWet)

        // an error entry alone is no weather
        weather.updateFromJson(json("""{"error":{"id":"noWeather","message":"none"}}"""))
        assertFalse(weather.hasWeather)
        // The error entry's id is kept.
        assertEquals("noWeather", weather.error!!.id)
    }

    @Test
    fun parsedSnowKeepsTheFullSkyAndCopiesKeepPrecipitationAndProvider() {
        val weather = MomentWeather()
        weather.updateFromJson(json("""{"sky":{"precipitation":{"mode":"snow"}},"provider":{"id":"yrno"}}"""))
        // the mode read from JSON is compared by its text
        assertEquals(1f, weather.skyFactor, 0f)

        weather.updatePrecipitation(0.6f)
        // The cloned moment keeps the 0.6 set by updatePrecipitation.
        assertEquals(0.6f, (weather.clone() as MomentWeather).precipitation, 0f)
        val copy = MomentWeather()
        copy.providerId = "metar"
        copy.copyFrom(weather)
        // copyFrom replaces the copy's own provider id with the source's.
        assertEquals("yrno", copy.providerId)
    }
}

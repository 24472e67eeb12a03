/*
 * Checks how the picker turns a moment's sky, precipitation and visibility into a condition name
 * and an icon, and how a list of periods is ranked.
 */
package app.weather3

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class WeatherIconPickerTest {
    /**
     * Reads the JSON and runs update() so derived values exist before any picking.
     */
    private fun moment(json: String) = MomentWeather().apply {
        updateFromJson(Json.parseToJsonElement(json).jsonObject)
        update()
    }

    @Test
    fun picksTheConditionAndTheMostRelevantPeriod() {
        val picker = WeatherIconPicker()
        val rain = moment("""{"sky":{"clouds":{"value":"overcast"},"precipitation":{"mode":"rain","intensity":"heavy"}}}""")
        assertEquals("heavyRain", picker.conditionOf(rain))
        assertEquals(WeatherIcons.getHeavyRain(), picker.pickIcon(rain, false))
        val storm = moment("""{"sky":{"clouds":{"value":"clear"},"thunderstorm":{},"precipitation":{"mode":"no"}}}""")
        // A thunderstorm wins even with a clear sky and no precipitation.
        assertEquals("thunderstorm", picker.conditionOf(storm))
        // A visibility of 800 with a clear sky gives thick mist.
        assertEquals("thickMist", picker.conditionOf(moment("""{"visibility":{"value":"800"},"sky":{"clouds":{"value":"clear"}}}""")))
        assertEquals("partlyCloudy", picker.conditionOf(moment("""{"sky":{"clouds":{"value":"partlyCloudy"}}}""")))
        // An empty moment has no icon, so the result is -1.
        assertEquals(-1, picker.pickIcon(MomentWeather(), false))

        // a thunderstorm period outranks heavy rain
        val periods = listOf(rain, storm).map { WeatherPeriod().apply { weather.copyFrom(it) } }
        assertSame(periods[1], WeatherRules.selectMostRelevant(periods))
    }
}

/*
 * Checks that dew point and feels-like are computed from temperature and humidity readings, with
 * feels-like also using the gusts read from wind JSON. It also checks that a temperature reading
 * never given leaves both derived values unprovided.
 */
package app.weather.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import parameter.Interpolator2

class WeatherParametersTest {
    /**
     * Makes a fresh reading set to value, with its status cleared, so no two checks share a
     * reading.
     */
    private fun param(value: Float) = Interpolator2().apply { setValue(value); status = null }

    @Test
    fun dewPointAndFeelsLikeAreDerivedFromProvidedReadings() {
        val dew = DewPoint(param(20f), param(0.5f))
        dew.updateDewPoint()
        // 20 degrees at humidity 0.5 should give a dew point of 9.3, within 0.1.
        assertEquals(9.3f, dew.getValue(), 0.1f)
        assertTrue(dew.isProvided())

        val wind = WindInfo()
        wind.fromJson(Json.parseToJsonElement("""{"speed":{"value":10},"gusts":{"speed":15}}""").jsonObject)
        assertEquals(15f, wind.gusts.getValue(), 0f)
        assertTrue(wind.gusts.isProvided())
        // At 0 degrees the gusts (54 km/h) give the wind chill.
        val feelsLike = FeelsLike(param(0f), param(0.5f), wind)
        feelsLike.updateFeelsLike()
        // Gusts of 15 read as m/s are 54 km/h. The wind-chill index at 0 degrees and 54 km/h,
        // 13.12 − 11.37 × 54^0.16, comes to about −8.4.
        assertEquals(-8.4f, feelsLike.getValue(), 0.1f)

        // A reading that was never given leaves both derived values out.
        val missing = DewPoint(Interpolator2(), param(0.5f))
        missing.updateDewPoint()
        assertFalse(missing.isProvided())
        val none = FeelsLike(Interpolator2(), param(0.5f), WindInfo())
        none.updateFeelsLike()
        assertTrue(none.getValue().isNaN())
    }
}

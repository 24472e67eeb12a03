/*
 * Checks findTemperatureRange on the momentWeather of a ModelChangeSet. The test adds London to
 * LocationRepository, selects it and idles the looper so the selection finishes. It then writes a
 * three-interval forecast straight into the compute controller's forecast. The range over a span
 * is read back with the times of its low and its high, and clearAll at the end empties the
 * repository.
 */
package app.moment

import android.os.Looper
import app.location.LocationInfo
import app.location.LocationManager2
import app.location.LocationRepository
import app.location.LocationSelector
import app.store.CoreModel
import app.util.AppContextHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class MomentWeatherTest {
    @Test
    fun theTimeBarsTemperatureRangeHoldsTheForecastsExtremesOfTheSpan() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // configure runs before any location is added or selected.
        CoreModel.configure()
        LocationRepository.add(checkNotNull(LocationInfo.fromJson(
            """{"server":{"id":"gn:2643743","name":"London","path":"2635167/R/London","latitude":"51.5","longitude":"-0.1"}}""")))
        val location = LocationSelector(LocationManager2(), "test")
        location.selectLocation("gn:2643743") {}
        shadowOf(Looper.getMainLooper()).idle()
        // The three intervals are 2 from 09:00, 6 from 10:00 to 13:00 and 4 from 13:00 to 14:00,
        // and nothing after 14:00.
        location.computeController.forecast.setJson(Json.parseToJsonElement("""{"intervals":{"interval":[
            {"start":"2030-01-10T09:00:00Z","end":"2030-01-10T10:00:00Z","temperature":{"value":2}},
            {"start":"2030-01-10T10:00:00Z","end":"2030-01-10T13:00:00Z","temperature":{"value":6}},
            {"start":"2030-01-10T13:00:00Z","end":"2030-01-10T14:00:00Z","temperature":{"value":4}}]}}""").jsonObject)
        // Builds an instant on the forecast's day from an hour and minute.
        fun at(time: String) = TimeUtils.parseTime("2030-01-10T$time:00Z")
        val weather = ModelChangeSet(location, "test").momentWeather

        // The span starts half way through the first hour: its low is the value interpolated there.
        val range = checkNotNull(weather.findTemperatureRange(at("09:30"), at("13:30")))
        // Half way from 2 at 09:00 to 6 at 10:00 gives 2 + 4 × 0.5 = 4. That equals the last
        // interval's 4, and the expected time is the earlier 09:30.
        assertEquals(4f, checkNotNull(range.min).value, 0.01f)
        assertEquals(at("09:30"), range.min!!.time)
        // The high is 6, timed at 10:00, where the second interval starts.
        assertEquals(6f, checkNotNull(range.max).value, 0.01f)
        assertEquals(at("10:00"), range.max!!.time)
        // A span the forecast does not reach has no range.
        assertNull(weather.findTemperatureRange(at("15:00"), at("18:00")))
        LocationRepository.clearAll()
    }
}

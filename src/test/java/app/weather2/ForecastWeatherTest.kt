/*
 * Checks how the selected location's forecast places moments in its intervals and how it looks
 * ahead for precipitation. The forecast is set straight from JSON after the location is selected.
 * Where the answer depends on now, the clock is pinned with TimeUtils.setCurrentTime. tearDown
 * puts the clock back to 0 and empties the location repository.
 */
package app.weather2

import android.os.Looper
import app.location.LocationInfo
import app.location.LocationManager2
import app.location.LocationRepository
import app.location.LocationSelector
import app.store.CoreModel
import app.util.AppContextHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class ForecastWeatherTest {
    /**
     * Three intervals on one day, all UTC: 09:00–10:00 at 2 degrees, 10:00–13:00 at 6, and
     * 13:00–14:00 at 4.
     */
    private val forecast = """{"updateTime":{"value":"2026-12-14T09:00:00Z"},"intervals":{"interval":[
        {"start":"2026-12-14T09:00:00Z","end":"2026-12-14T10:00:00Z","temperature":{"value":2}},
        {"start":"2026-12-14T10:00:00Z","end":"2026-12-14T13:00:00Z","temperature":{"value":6}},
        {"start":"2026-12-14T13:00:00Z","end":"2026-12-14T14:00:00Z","temperature":{"value":4}}]}}"""

    /**
     * Builds two intervals: dry from 09:00 until start, then rain from start until end.
     */
    private fun rainFrom(start: String, end: String) = Json.parseToJsonElement("""{"intervals":{"interval":[
        {"start":"2026-12-14T09:00:00Z","end":"$start","temperature":{"value":2}},
        {"start":"$start","end":"$end","temperature":{"value":3},"sky":{"precipitation":{"mode":"rain"}}}]}}""").jsonObject

    @After
    fun tearDown() {
        TimeUtils.setCurrentTime(0)
        LocationRepository.clearAll()
    }

    @Test
    fun aTimeIsFoundInThePeriodCoveringItsHour() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        CoreModel.configure()
        LocationRepository.add(checkNotNull(LocationInfo.fromJson(
            """{"server":{"id":"gn:2643743","name":"London","path":"2635167/R/London","latitude":"51.5","longitude":"-0.1"}}""")))
        val location = LocationSelector(LocationManager2(), "test")
        location.selectLocation("gn:2643743") {}
        shadowOf(Looper.getMainLooper()).idle()

        val weather = location.computeController.forecast
        weather.setJson(Json.parseToJsonElement(forecast).jsonObject)
        // Turns an HH:MM time on the forecast's day into the index of the interval that holds it.
        fun at(time: String) = weather.findIndex(TimeUtils.parseTime("2026-12-14T$time:00Z"))
        // 09:59 is still in the first interval; that interval's end at 10:00 belongs to the next
        // one.
        assertEquals(0, at("09:59"))
        // A three-hour period answers for each of its hours.
        assertEquals(1, at("10:00"))
        assertEquals(1, at("12:30"))
        assertEquals(2, at("13:15"))
        // 14:00 is the last interval's end, so no interval holds it and the index is −1. Before
        // the first start there is no interval either.
        assertEquals(-1, at("14:00"))
        assertNull(weather.getIntervalAt(TimeUtils.parseTime("2026-12-14T08:59:00Z")))
        // Half way through the first hour the temperature is half way to the next period's.
        assertEquals(4f, weather.interpolate(TimeUtils.parseTime("2026-12-14T09:30:00Z")), 0.01f)
    }

    /** Rain later today is found, from now to the end of the location's day; rain only tomorrow is not. */
    @Test
    fun thePrecipitationLeftTodayIsFound() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        CoreModel.configure()
        // Now is 10:00 UTC. Rain from 15:00 to 21:00 therefore falls later the same day, while
        // rain starting at 03:00 the next day does not.
        TimeUtils.setCurrentTime(TimeUtils.parseTime("2026-12-14T10:00:00Z"))
        LocationRepository.add(checkNotNull(LocationInfo.fromJson(
            """{"server":{"id":"gn:2643743","name":"London","path":"2635167/R/London","latitude":"51.5","longitude":"-0.1"}}""")))
        val location = LocationSelector(LocationManager2(), "test")
        location.selectLocation("gn:2643743") {}
        shadowOf(Looper.getMainLooper()).idle()

        val weather = location.computeController.forecast
        weather.setJson(rainFrom("2026-12-14T15:00:00Z", "2026-12-14T21:00:00Z"))
        // hasExpiredInterval is true only for the same-day rain.
        assertTrue(weather.hasExpiredInterval())
        weather.setJson(rainFrom("2026-12-15T03:00:00Z", "2026-12-15T09:00:00Z"))
        assertFalse(weather.hasExpiredInterval())
    }
}

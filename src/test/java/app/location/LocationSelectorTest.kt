/*
 * Tests LocationSelector. invalidate() puts out exactly one event whose PendingState marks the
 * location, its info and its weather as dirty. isRaining answers from the forecast interval that
 * covers the asked time, and for the current moment it also uses the loaded current weather.
 */
package app.location

import android.os.Looper
import app.store.CoreModel
import app.util.AppContextHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class LocationSelectorTest {
    @Test
    fun invalidateDispatchesLocationInfoAndWeatherChanged() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val location = LocationSelector(LocationManager2(), "test")
        val states = mutableListOf<PendingState>()
        location.eventBus.add { states.add(it.delta as PendingState) }
        location.invalidate()
        // single() fails if invalidate emitted no event or more than one.
        val state = states.single()
        assertTrue(state.locationDirty && state.infoDirty && state.weatherDirty)
        location.dispose()
        // After dispose, the looper is drained so nothing the selector queued is left pending.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun itRainsWhereTheCoveringForecastIntervalOrTodaysCurrentWeatherSaysRain() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        CoreModel.configure()
        LocationRepository.add(checkNotNull(LocationInfo.fromJson(
            """{"server":{"id":"gn:2643743","name":"London","path":"2635167/R/London","latitude":"51.5","longitude":"-0.1"}}""")))
        val location = LocationSelector(LocationManager2(), "test")
        // The selection finishes on the main looper, which is drained on the next line.
        location.selectLocation("gn:2643743") {}
        shadowOf(Looper.getMainLooper()).idle()
        fun json(s: String) = Json.parseToJsonElement(s).jsonObject
        // Two intervals: 09:00 to 10:00 is rain and 10:00 to 13:00 is snow. So 09:30 gives true,
        // 11:00 falls in the snow interval and gives false, and 14:00 lies in neither.
        location.computeController.forecast.setJson(json("""{"intervals":{"interval":[
            {"start":"2030-01-10T09:00:00Z","end":"2030-01-10T10:00:00Z","sky":{"precipitation":{"mode":"rain"}}},
            {"start":"2030-01-10T10:00:00Z","end":"2030-01-10T13:00:00Z","sky":{"precipitation":{"mode":"snow"}}}]}}"""))
        fun at(time: String) = location.isRaining(TimeUtils.parseTime("2030-01-10T$time:00Z"))
        assertTrue(at("09:30"))
        assertFalse(at("11:00"))
        // No interval covers the time: no rain.
        assertFalse(at("14:00"))
        // Before any current weather is loaded, the current time does not count as rain.
        assertFalse(location.isRaining(TimeUtils.now()))
        // On the location's today a loaded current weather with rain says it rains.
        location.computeController.current.weather.updateFromJson(json("""{"sky":{"precipitation":{"mode":"rain"}}}"""))
        assertTrue(location.isRaining(TimeUtils.now()))
        // Clears the London info so later tests start from an empty repository.
        LocationRepository.clearAll()
    }
}

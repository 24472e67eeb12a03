/*
 * Checks that the selected location's current-weather model reads a record as soon as it is stored
 * in the shared weather cache. The record is built under the key of the request the manager makes
 * for the location and then stored. The main looper is idled so the model's change notices run
 * before the checks.
 */
package app.weather2

import android.os.Looper
import app.location.LocationInfo
import app.location.LocationManager2
import app.location.LocationRepository
import app.location.LocationSelector
import app.store.CoreModel
import app.util.AppContextHolder
import app.weather3.WeatherManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import weather.CurrentWeatherRecord

@RunWith(RobolectricTestRunner::class)
class PrimaryProviderTest {
    @After
    fun tearDown() {
        // The shared repository and cache are emptied so later tests start without this location
        // or record.
        LocationRepository.clearAll()
        WeatherManager.getWeatherCache().clear()
    }

    @Test
    fun theSelectedLocationsCurrentWeatherIsReadWhenTheCacheStoresIt() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        CoreModel.configure()
        LocationRepository.add(checkNotNull(LocationInfo.fromJson(
            """{"server":{"id":"gn:2643743","name":"London","path":"2635167/R/London","latitude":"51.5","longitude":"-0.1"}}""")))
        val location = LocationSelector(LocationManager2(), "test")
        val current = location.computeController.current
        var changes = 0
        // Counts every change notice, starting from the selection.
        current.onChange.add { changes++ }
        location.selectLocation("gn:2643743") {}
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse("nothing cached yet", current.isLoaded())

        val request = WeatherManager.buildRequest("gn:2643743", "current")
        val record = CurrentWeatherRecord("gn:2643743", "current", request.getKey())
        record.readWeather(Json.parseToJsonElement("""{"temperature":{"value":-2}}""").jsonObject)
        // No load is started here, so the model can only get the record through the cache.
        WeatherManager.getWeatherCache().storeRecord(record)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(current.isLoaded())
        assertEquals(-2f, current.weather.temperature.value, 0f)
        // Two notices in all, across selecting the location and storing the record.
        assertEquals(2, changes)
    }
}

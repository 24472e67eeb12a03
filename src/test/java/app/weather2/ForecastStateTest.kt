/*
 * Runs the forecast state behind a selected location under Robolectric, fed from the shared
 * weather cache and the task machinery. One test stores a current-weather record with an alert
 * report and checks that the state picks up the report, the download time and a single change
 * notice. The other refreshes while offline and checks the task event and the current task the
 * state reports. The main looper is idled after each step so posted work runs before the
 * assertions.
 */
package app.weather2

import alerts.AlertReport
import android.net.ConnectivityManager
import android.os.Looper
import app.http.transfer.TransferManager
import app.location.LocationInfo
import app.location.LocationManager2
import app.location.LocationRepository
import app.location.LocationSelector
import app.store.CoreModel
import app.util.AppContextHolder
import app.weather3.WeatherLoadTask
import app.weather3.WeatherManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskResult
import weather.CurrentWeatherRecord

@RunWith(RobolectricTestRunner::class)
class ForecastStateTest {
    @After
    fun tearDown() {
        // The location repository and the weather cache are process-wide, so they are emptied
        // after each test; otherwise records from one test would be seen by the next.
        LocationRepository.clearAll()
        WeatherManager.getWeatherCache().clear()
    }

    @Test
    fun theAlertReportComesWithTheCurrentWeather() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        CoreModel.configure()
        LocationRepository.add(checkNotNull(LocationInfo.fromJson(
            """{"server":{"id":"gn:2643743","name":"London","path":"2635167/R/London","latitude":"51.5","longitude":"-0.1"}}""")))
        val location = LocationSelector(LocationManager2(), "test")
        val state = location.computeController
        val reports = ArrayList<AlertReport?>()
        // Every alert-report change is recorded, so the last check can prove there was one notice
        // and not several.
        state.onAlertReportChange.add { reports.add(it) }
        location.selectLocation("gn:2643743") {}
        shadowOf(Looper.getMainLooper()).idle()
        // Selecting the location alone, with nothing cached, leaves no report.
        assertNull(state.alertReport)

        // The record's key comes from the same request the manager builds for this location and
        // request id, so storing it reaches the selected state.
        val record = CurrentWeatherRecord("gn:2643743", "current", WeatherManager.buildRequest("gn:2643743", "current").getKey())
        record.readWeather(Json.parseToJsonElement("""{"temperature":{"value":-2}}""").jsonObject)
        record.readAlertReport(Json.parseToJsonElement("""{"alerts":[{"id":"a1","severity":"severe"}]}""").jsonObject)
        record.setDownloadTimeMillis(1_700_000_000_000L)
        WeatherManager.getWeatherCache().storeRecord(record)
        shadowOf(Looper.getMainLooper()).idle()
        // Only after the main looper is idled does the state see the stored record, its alert and
        // its download time.
        assertEquals("a1", state.alertReport!!.alerts[0].id)
        // The main window's refresh-on-entrance timeout is measured from this download time.
        assertEquals(1_700_000_000_000L, state.current.lastFetchMs)
        // The listener fired exactly once, with the report the state now holds.
        assertEquals(listOf(state.alertReport), reports)
    }

    @Test
    fun refreshAllTellsOfTheCurrentWeatherLoadItStarts() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        CoreModel.configure()
        // Offline, so the loads end at once and nothing goes to the network.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertFalse(TransferManager.isConnected())
        LocationRepository.add(checkNotNull(LocationInfo.fromJson(
            """{"server":{"id":"gn:2643743","name":"London","path":"2635167/R/London","latitude":"51.5","longitude":"-0.1"}}""")))
        val location = LocationSelector(LocationManager2(), "test")
        location.selectLocation("gn:2643743") {}
        shadowOf(Looper.getMainLooper()).idle()
        val state = location.computeController
        val told = ArrayList<Task2>()
        // While the event is being delivered, the finished task must still be the state's current
        // task. So the state tells its listeners before it clears that task.
        state.taskEvent.add { e ->
            told.add((e as TaskResult).task)
            assertSame(e.task, state.getCurrentTask())
        }
        state.refreshAll(true, 0L, true)
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one event arrives. Its task is a LoadTask holding a single WeatherLoadTask, and
        // that load is for the current weather.
        val load = (told.single() as LoadTask).children.single() as WeatherLoadTask
        assertEquals("current", load.request.requestId)
        assertNull("the load has ended", state.getCurrentTask())
    }
}

/*
 * Checks the forecast panel's day tiles: one tile per forecast day, with the current day drawn
 * compact. It also checks that choosing a tile moves the panel's moment to that day. The panel is
 * built on the selected location's models and follows a forecast set from JSON after the panel is
 * made. The clock is pinned here and reset in tearDown.
 */
package app.weather4

import android.os.Looper
import app.location.LocationInfo
import app.location.LocationManager2
import app.location.LocationRepository
import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.store.CoreModel
import app.util.AppContextHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class ForecastPanelTest {
    /**
     * Two intervals, all UTC: from 09:00 on the first day to 09:00 the next, then on to 18:00 the
     * day after that.
     */
    private val forecast = """{"updateTime":{"value":"2026-12-14T09:00:00Z"},"intervals":{"interval":[
        {"start":"2026-12-14T09:00:00Z","end":"2026-12-15T09:00:00Z","temperature":{"value":2}},
        {"start":"2026-12-15T09:00:00Z","end":"2026-12-16T18:00:00Z","temperature":{"value":6}}]}}"""

    @After
    fun tearDown() {
        TimeUtils.setCurrentTime(0)
        LocationRepository.clearAll()
    }

    @Test
    fun oneTilePerForecastDayAndTheMomentsDayIsSelected() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        CoreModel.configure()
        // Now is 10:00 UTC on the forecast's first day.
        TimeUtils.setCurrentTime(TimeUtils.parseTime("2026-12-14T10:00:00Z"))
        LocationRepository.add(checkNotNull(LocationInfo.fromJson(
            """{"server":{"id":"gn:2643743","name":"London","path":"2635167/R/London","latitude":"51.5","longitude":"-0.1"}}""")))
        val location = LocationSelector(LocationManager2(), "test")
        location.selectLocation("gn:2643743") {}
        shadowOf(Looper.getMainLooper()).idle()
        val panel = ForecastPanel(ModelChangeSet(location, "test"))

        // The forecast is set after the panel exists, so the tiles come from the panel's reaction
        // to it.
        location.computeController.forecast.setJson(Json.parseToJsonElement(forecast).jsonObject)
        // The 14th, the 15th and the 16th (its forecast runs past 15:00): three tiles, today compact.
        assertEquals(3, panel.tiles.size)
        assertEquals(listOf(true, false, false), panel.tiles.map { it.isCompact })

        // Picking the last day moves the panel's moment there, and its tile is the selected one.
        panel.setTime(panel.tiles[2].timeState.getLocalTime())
        assertEquals(2, panel.selectedIndex())
        // The moment keeps its 10:00 time of day on the day that was picked.
        assertEquals(TimeUtils.parseTime("2026-12-16T10:00:00Z"), panel.timeModel.getLocalTime())
        panel.selectToday()
        assertEquals(0, panel.selectedIndex())
        // Both are disposed at the end, the panel before the location it was built on.
        panel.dispose()
        location.dispose()
    }
}

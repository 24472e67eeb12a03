/*
 * Builds NotificationTimeBar directly over a LocationSelector holding London at a fixed time. Its
 * RemoteViews are inflated into a FrameLayout so the cells can be read. Both tests share
 * londonAt10 for setup and tearDown for resetting the process-wide clock and location repository.
 * One test checks how many cells fit and the current cell's dot, the other how a rain start
 * changes a cell's time label.
 */
package app.notification

import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.location.LocationInfo
import app.location.LocationManager2
import app.location.LocationRepository
import app.location.LocationSelector
import app.store.CoreModel
import app.time.ForecastState
import app.util.AppContextHolder
import app.widget4.TimeBarUiFactory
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
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class TimeBarWidgetTest {
    @After
    fun tearDown() {
        // The clock and the repository are global, so they are reset after each test. Otherwise
        // the next test would begin at the fixed 2026 time with London already stored.
        TimeUtils.setCurrentTime(0)
        LocationRepository.clearAll()
    }

    /** London selected, at 10:00 on 2026-12-14. */
    private fun londonAt10(): LocationSelector {
        // The context holder is set before CoreModel.configure. London is added to the repository
        // before the selector asks for it by id.
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        CoreModel.configure()
        TimeUtils.setCurrentTime(TimeUtils.parseTime("2026-12-14T10:00:00Z"))
        LocationRepository.add(checkNotNull(LocationInfo.fromJson(
            """{"server":{"id":"gn:2643743","name":"London","path":"2635167/R/London","latitude":"51.5","longitude":"-0.1"}}""")))
        val location = LocationSelector(LocationManager2(), "test")
        location.selectLocation("gn:2643743") {}
        // Idling the main looper runs the work that the selection queued, so the selector is ready
        // when it is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return location
    }

    @Test
    fun theBarFitsItsCellsToTheWidthAndMarksTheCurrentOne() {
        val app = RuntimeEnvironment.getApplication()
        val location = londonAt10()
        val style = TimeBarStyle()
        style.marginStart = R.layout.forecast_notification_layout
        style.marginBottom = R.layout.forecast_notification_time_cell
        // Each cell's click gets a broadcast PendingIntent whose request code is the cell index i,
        // which keeps the intents distinct.
        val clicks = TimeBarUiFactory { i, _, _, _ ->
            PendingIntent.getBroadcast(app, i, Intent("test"), PendingIntent.FLAG_IMMUTABLE)
        }
        val bar = NotificationTimeBar(app, location, ForecastState(), style, clicks) { _, _, _, _ -> null }
        val cellWidth = app.resources.getDimensionPixelSize(R.dimen.forecast_time_cell_width)
        // The width is four and a half cells, and only whole cells are laid out: 4.5 cell widths
        // give the 4 children checked below.
        bar.setWidth(cellWidth * 4 + cellWidth / 2)

        // buildRemoteViews gives the notification's views, and apply inflates them into real views
        // whose TextViews can be read.
        val root = bar.buildRemoteViews().apply(app, FrameLayout(app))

        val row = root.findViewById<ViewGroup>(R.id.timeBar_row)
        assertEquals(4, row.childCount)
        // The live bar's first cell is the current one: a dot instead of its time.
        assertEquals("\u25CF", row.getChildAt(0).findViewById<TextView>(R.id.time).text.toString())
        // The later cells read their hours of the day: from 10:00 the 4 cells step 4 hours.
        assertEquals(listOf("14:00", "18:00"), (1..2).map { row.getChildAt(it).findViewById<TextView>(R.id.time).text.toString() })
        assertEquals(View.GONE, root.findViewById<View>(R.id.offer).visibility)
        // dispose releases the selector; the repository is cleared in tearDown.
        location.dispose()
    }

    @Test
    fun aCellWhoseRainStartsAt2330ReadsThatTime() {
        val app = RuntimeEnvironment.getApplication()
        val location = londonAt10()
        // clear until 23:30, rain from then on
        location.computeController.forecast.setJson(Json.parseToJsonElement("""{"intervals":{"interval":[
            {"start":"2026-12-14T09:00:00Z","end":"2026-12-14T23:30:00Z","temperature":{"value":5},"sky":{"clouds":{"value":"clear"}}},
            {"start":"2026-12-14T23:30:00Z","end":"2026-12-15T06:00:00Z","temperature":{"value":3},"sky":{"clouds":{"value":"overcast"},"precipitation":{"mode":"rain"}}}]}}""").jsonObject)
        // The style matches the first test's, plus the color icon package.
        val style = TimeBarStyle()
        style.marginStart = R.layout.forecast_notification_layout
        style.marginBottom = R.layout.forecast_notification_time_cell
        style.iconPackage = "color"
        val clicks = TimeBarUiFactory { i, _, _, _ ->
            PendingIntent.getBroadcast(app, i, Intent("test"), PendingIntent.FLAG_IMMUTABLE)
        }
        val bar = NotificationTimeBar(app, location, ForecastState(), style, clicks) { _, _, _, _ -> null }
        val cellWidth = app.resources.getDimensionPixelSize(R.dimen.forecast_time_cell_width)
        // This is the same width as in the first test, so there are again four cells.
        bar.setWidth(cellWidth * 4 + cellWidth / 2)

        val row = bar.buildRemoteViews().apply(app, FrameLayout(app)).findViewById<ViewGroup>(R.id.timeBar_row)
        // The 18:00 cell spans the rain's start, so it reads 23:30, not the end of the day.
        assertEquals("23:30", row.getChildAt(2).findViewById<TextView>(R.id.time).text.toString())
        location.dispose()
    }
}

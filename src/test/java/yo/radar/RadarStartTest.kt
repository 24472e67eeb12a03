package yo.radar

import android.os.Looper
import app.navigation.MainFragment
import app.map.GeoPoint
import app.radar.math.TileMath
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.radar.ui.RadarFragment
import yo.radar.view.RadarPlayButton
import yo.radar.view.RadarTimeControlBar

/**
 * The radar, as the main screen's menu item opens it: the map comes up over the home location and the
 * tile server (the debug options' map server, here a server of the test's own) is asked for the tiles
 * of that area, for each frame of the timeline; play steps through the frames, pause stops.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class RadarStartTest {
    private val frameTimes = listOf("2026-01-10T12:00:00", "2026-01-10T13:00:00", "2026-01-10T14:00:00", "2026-01-10T15:00:00")
    private val tileRequests: MutableList<String> = Collections.synchronizedList(ArrayList())

    private fun startTileServer(): HttpServer {
        val caps = """{"images": [{"id": "foreca_precip_forecast_15min", "extent": {"minZoom": 4, "maxZoom": 6},
            "times": {"current": 0, "available": [${frameTimes.joinToString { "\"$it\"" }}]}}]}"""
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/radar/") { exchange ->
            val path = exchange.requestURI.path
            val body = if (path.endsWith("/capabilities")) caps.toByteArray() else "tile".toByteArray()
            if (path.contains("/image/tile/")) tileRequests.add(path.substringAfter("/image/tile/"))
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }

    @Test
    fun showsTheRadarFramesOfTheLocation() {
        val server = startTileServer()
        try {
            StartTest.prepare()
            yo.core.options.AppPreferences.setLocationOnboardingSeen(true) // a returning user: the onboarding was seen
            val main = Robolectric.buildActivity(yo.activity.MainActivity::class.java).setup().get()
            StartTest.runUntil { main.findViewById<android.view.View>(yo.app.R.id.main_content) != null }
            // the radar's tile server is a setting (the debug options' map server): here it points at this machine
            yo.lib.mp.model.options.DebugOptions.mapServerUrl = "http://localhost:${server.address.port}/radar"

            // the menu's radar item: the native window opens the radar (OverflowMenuController's "radar")
            val mainFragment = main.supportFragmentManager.findFragmentById(yo.app.R.id.dock) as MainFragment
            mainFragment.win.nativeUi.onPause()
            val intent = shadowOf(main).nextStartedActivity
            val activity = Robolectric.buildActivity(RadarActivity::class.java, intent).setup().get()
            val fragment = { activity.supportFragmentManager.findFragmentById(yo.app.R.id.fragment_container) as RadarFragment? }

            // the live frame's tiles, then the timeline: its play button is enabled
            val play = { activity.findViewById<RadarPlayButton>(yo.app.R.id.top_button) }
            StartTest.runUntil { fragment()?.view != null && play().isEnabled }
            val location = fragment()!!.userLocation
            val seekBar = activity.findViewById<RadarTimeControlBar>(yo.app.R.id.control_bar).getTimeLineSeekBar().getSeekBarWithLabel()
            assertEquals(frameTimes.size - 1, seekBar.max)

            // play: the frames come one after another (each one's tiles asked for first), then pause
            val shown = HashSet<Int>()
            play().performClick()
            StartTest.runUntil { shown.add(seekBar.progress); shown.size == frameTimes.size }
            assertEquals(frameTimes.indices.toSet(), shown)
            play().performClick()
            assertEquals(RadarPlayButton.ActionState.ACTION_PLAY, play().actionState)
            val paused = seekBar.progress
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertEquals(paused, seekBar.progress)

            // each frame's tiles: the same area, around the location's tile at the camera's zoom (6); the live
            // frame's come through the map's tile overlay, the others' through the timeline's playback
            val tile = TileMath.tileOf(GeoPoint(location.latitude, location.longitude), 6)
            val areas = tileRequests.map { it.split("/") }.groupBy({ it[3] }, { "${it[0]}/${it[1]}/${it[2]}" })
            assertEquals(frameTimes.map { it + "Z" }.toSet(), areas.keys)
            val area = areas.getValue(frameTimes[0] + "Z").toSet()
            assertTrue(area.toString(), area.size > 1 && area.contains("6/${tile.x}/${tile.y}"))
            for (requests in areas.values) assertEquals(area, requests.toSet())
            assertTrue(tileRequests.all { it.endsWith("/foreca_precip_forecast_15min") })
        } finally {
            server.stop(0)
        }
    }
}

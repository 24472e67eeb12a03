package yo.radar

import android.os.Looper
import app.map.GeoPoint
import app.navigation.MainFragment
import app.radar.math.TileMath
import app.server.LocalServerStart
import app.server.ServersStartTest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import yo.activity.StartTest
import yo.radar.ui.RadarFragment
import yo.radar.view.RadarPlayButton
import yo.radar.view.RadarTimeControlBar

/**
 * The radar, as the main screen's menu item opens it with the default settings, against the local weather server's
 * radar (README "Starting the program"): the map comes up over the home location and the tile server is asked for the
 * tiles of that area, for each frame of the timeline; play steps through the frames, pause stops.
 */
class RadarStartTest : LocalServerStart() {
    @Test
    fun showsTheRadarFramesOfTheLocation() {
        val main = LocalServerStart.startTheMainScreen()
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
        val frames = seekBar.max + 1
        assertTrue("$frames frames", frames > 1)

        // play: the frames come one after another (each one's tiles asked for first), then pause
        val shown = HashSet<Int>()
        play().performClick()
        StartTest.runUntil { shown.add(seekBar.progress); shown.size == frames }
        assertEquals((0 until frames).toSet(), shown)
        play().performClick()
        assertEquals(RadarPlayButton.ActionState.ACTION_PLAY, play().actionState)
        val paused = seekBar.progress
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(paused, seekBar.progress)

        // each frame's tiles: the same area, around the location's tile at the camera's zoom (6); the live
        // frame's come through the map's tile overlay, the others' through the timeline's playback
        val tiles = ServersStartTest.server.answered.filter { it.startsWith("radar /api/v1/image/tile/") }.map { it.substringAfter("/image/tile/").split("/") }
        val tile = TileMath.tileOf(GeoPoint(location.latitude, location.longitude), 6)
        val areas = tiles.groupBy({ it[3] }, { "${it[0]}/${it[1]}/${it[2]}" })
        assertEquals(frames, areas.size)
        val area = areas.values.first().toSet()
        assertTrue(area.toString(), area.size > 1 && area.contains("6/${tile.x}/${tile.y}"))
        for (requests in areas.values) assertEquals(area, requests.toSet())
    }
}

/*
 * Uses WeatherSourcesStartTest's server, set up once for the class, and MainScreenStart's main
 * screen. Two lambdas read the GL side on its own thread: the links bar's provider label, and the
 * location's station id paired with its last fetch time. The test turns on Full screen and the
 * links bar in Settings and waits for the label to show METAR. It then walks Weather, Current
 * weather and the stations map, picks Narita, and hands the map's result back by hand. Last it
 * waits until the GL side shows the same station and fetch time as the home's cached current
 * weather.
 */
package yo.host.ui.options

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import app.copyright.CopyrightBar
import app.navigation.MainScreenStart
import app.res.StationListAdapter
import app.stations.HeaderItem
import app.stations.StationItem
import app.weather3.WeatherManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.ui.IconLabel
import weather.CurrentWeatherRecord
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.ui.settings.WeatherSettingsActivity
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.WeatherSourcesStartTest
import yo.weather.ui.mp.map.StationsMapActivity

/**
 * Settings changed from the main screen, its GL thread running, against the local server (Tokyo with the stations
 * Haneda and Narita): Full screen and the links bar relaid, the bar shows the weather's provider; Narita picked on the
 * stations map becomes the main screen's station, its weather shown (README "Starting the program").
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class MainScreenSettingsStartTest {
    companion object {
        /**
         * The server is started once for every test of the class and stopped after all of them.
         */
        @JvmStatic @BeforeClass
        fun startServer() = WeatherSourcesStartTest.startServer()

        @JvmStatic @AfterClass
        fun stopServer() = WeatherSourcesStartTest.stopServer()
    }

    @Test
    fun theGlSideFollowsTheSettings() {
        val main = MainScreenStart.startMainScreen()
        val fragment = MainScreenStart.fragment(main)
        val hud = fragment.win.glView.screen
        // on the GL thread: the links bar's provider label and the location's station
        val provider = { MainScreenStart.onGl(fragment) { StartTest.all(hud).filterIsInstance<CopyrightBar>().firstOrNull()?.let { StartTest.all(it) }?.filterIsInstance<IconLabel>()?.lastOrNull()?.getTextField()?.text } }
        val location = hud.view.momentSession.model
        // Pairs the station id with the last fetch time, so a later match needs both the same
        // station and the same download.
        val shown = { MainScreenStart.onGl(fragment) { location.currentInfo?.getStation()?.id to location.computeController.current.lastFetchMs } }
        fragment.openOptionsActivity()
        val settings = SettingsStartTest.start(main).get()
        SettingsStartTest.tap(settings, "full_screen")
        SettingsStartTest.tap(settings, "show_copyright_bar")
        // Polled, because the bar is relaid on the GL thread after the taps.
        StartTest.runUntil { provider() == "METAR" }
        assertEquals("METAR", provider())

        // Weather -> Current weather -> the stations' map: Narita
        SettingsStartTest.tap(settings, "weather")
        val weather = Robolectric.buildActivity(WeatherSettingsActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        weather.findViewById<View>(R.id.weather_station_button).performClick()
        val current = Robolectric.buildActivity(CurrentWeatherSettingsActivity::class.java, shadowOf(weather).nextStartedActivity).setup().get()
        val list = current.findViewById<RecyclerView>(R.id.list)
        val items = (list.adapter as StationListAdapter).getItems()
        // Measuring and laying out inside the loop makes the list bind its rows; the 4000-pixel
        // height leaves room for every row. The loop stops once both stations are listed.
        StartTest.runUntil {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 4000)
            items.filterIsInstance<StationItem>().size == 2
        }
        // The action button sits on the "Weather stations" header row, which is found by its
        // position in the items.
        list.findViewHolderForAdapterPosition(items.indexOfFirst { it is HeaderItem && it.name.toString().endsWith("Weather stations") })!!
            .itemView.findViewById<View>(R.id.action).performClick()
        val map = Robolectric.buildActivity(StationsMapActivity::class.java, shadowOf(current).nextStartedActivity).setup().get()
        val rows = { map.supportFragmentManager.fragments.firstOrNull()?.view as ListView? }
        StartTest.runUntil { (rows()?.adapter?.count ?: 0) == 2 }
        // Narita's position is found from the adapter's text, so no order of the two stations is
        // assumed.
        rows()!!.performItemClick(null, (0 until 2).first { rows()!!.adapter.getItem(it).toString().startsWith("Narita") }, 0L)
        // Robolectric does not deliver the map's result on its own, so its code and intent are
        // handed to the current weather screen here.
        shadowOf(current).receiveResult(Intent(current, StationsMapActivity::class.java), shadowOf(map).resultCode, shadowOf(map).resultIntent)
        current.onBackPressed()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        // the home's current weather asked for Narita is the one the GL side shows
        val record = { WeatherManager.getWeatherCache().getOrCreateRecord(WeatherManager.buildRequest("#home", "current"), false) as CurrentWeatherRecord? }
        // Only a cached record for RJAA that already has weather counts; its download time is what
        // the GL side must match.
        val station = { record()?.takeIf { it.stationId == "RJAA" && it.hasWeather }?.let { "RJAA" to it.getDownloadMillis() } }
        StartTest.runUntil { station() != null && shown() == station() }
        assertEquals(station(), shown())
        // The provider label stays METAR after the station change.
        assertEquals("METAR", provider())
    }
}

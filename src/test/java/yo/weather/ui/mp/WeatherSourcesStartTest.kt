package yo.weather.ui.mp

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import app.indicators.TemperatureIndicator
import app.navigation.MainScreenStart
import app.res.StationListAdapter
import app.server.ServersStartTest
import app.stations.HeaderItem
import app.stations.ProviderItem
import app.stations.SelectableItem
import app.stations.StationItem
import app.weather3.WeatherManager
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import text.TextField
import weather.CurrentWeatherRecord
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.ui.settings.LocationWeatherSettingsActivity
import yo.ui.settings.WeatherSettingsActivity
import yo.weather.ui.mp.map.StationsMapActivity

/**
 * The current weather's sources picked as a user picks them, against the local server on an input of Tokyo with two
 * stations (RJTT, RJAA): each pick is asked of the server and its answer becomes the home's current weather. The
 * stations' rows store their stations' weather under METAR, so the home's record is another station's until it is
 * asked again (README "Starting the program").
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class WeatherSourcesStartTest {
    companion object {
        @JvmStatic @BeforeClass
        fun startServer() {
            val dir = kotlin.io.path.createTempDirectory("weather").toFile()
            File(dir, "1850147.json").writeText("""{"home": true,
              "location": {"name": "Tokyo", "path": "1861060/1850144/1850147", "latitude": "35.69", "longitude": "139.69", "e_time_zone": "9:00", "feature_code": "PPLC"},
              "current": {"temperature": {"value": "12"}, "sky": {"clouds": {"value": "clear"}, "precipitation": {"mode": "no"}},
                "provider": {"id": "metar"}, "station": {"id": "RJTT", "name": "Haneda", "type": "metar", "latitude": "35.55", "longitude": "139.78"}},
              "stations": [{"id": "RJTT", "name": "Haneda", "type": "metar", "provider": "metar", "latitude": "35.55", "longitude": "139.78"},
                {"id": "RJAA", "name": "Narita", "type": "metar", "provider": "metar", "latitude": "35.76", "longitude": "140.39"}]}""")
            MainScreenStart.server = ServersStartTest.start(dir)
        }

        @JvmStatic @AfterClass
        fun stopServer() = MainScreenStart.server.stop()
    }

    private fun record() = WeatherManager.getWeatherCache().getOrCreateRecord(WeatherManager.buildRequest("#home", "current"), false) as CurrentWeatherRecord?

    /** The screen that [from] started last, made and shown as the system does. */
    private fun <T : Activity> screen(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The row of [pick] on a current weather screen, once its stations' weather has come. */
    private fun row(screen: CurrentWeatherSettingsActivity, pick: (SelectableItem) -> Boolean): View {
        val list = screen.findViewById<RecyclerView>(R.id.list)
        val items = (list.adapter as StationListAdapter).getItems()
        // a tall screen: every row is shown (a station's row asks for its weather when shown)
        StartTest.runUntil {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 4000)
            items.filterIsInstance<StationItem>().let { it.size == 2 && it.all { s -> s.weather != null } }
        }
        return list.findViewHolderForAdapterPosition(items.indexOfFirst(pick))!!.itemView
    }

    /** Back on a current weather screen: its question about the choice is answered "Yes"; then the home's current weather is [provider]'s ([station]'s) and the main screen shows it. */
    private fun back(screen: CurrentWeatherSettingsActivity, main: MainActivity, provider: String, station: String?) {
        screen.onBackPressed()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        assertTrue(screen.isFinishing)
        val hud = MainScreenStart.fragment(main).win.glView.screen
        val panel = { StartTest.all(hud).filterIsInstance<TemperatureIndicator>().firstOrNull()?.let { StartTest.all(it) }?.filterIsInstance<TextField>()?.first()?.text }
        val shown = { record()?.let { it.getProviderId() == provider && it.stationId == station } == true && panel() == "12°" }
        StartTest.runUntil(shown)
        assertTrue("$provider $station", shown())
    }

    @Test
    fun eachPickIsAskedOfTheServerAndShown() {
        val main = MainScreenStart.startMainScreen()
        StartTest.runUntil { record()?.hasWeather == true }
        // Settings -> Weather -> Current weather: METAR, once the stations' weather (stored under METAR) has come
        val settings = Robolectric.buildActivity(WeatherSettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.weather_station_button).performClick()
        val current = screen(settings, CurrentWeatherSettingsActivity::class.java)
        row(current) { (it as? ProviderItem)?.itemId == "metar" }.performClick()
        back(current, main, "metar", null)
        // the location's own sources -> Current weather: the station Haneda
        settings.findViewById<View>(R.id.uv_index_switch).performClick()
        val own = screen(settings, LocationWeatherSettingsActivity::class.java)
        own.findViewById<ListView>(R.id.list).let { it.performItemClick(it.adapter.getView(0, null, it), 0, 0L) }
        val location = screen(own, CurrentWeatherSettingsActivity::class.java)
        row(location) { (it as? StationItem)?.itemId == "RJTT" }.performClick()
        back(location, main, "metar", "RJTT")
        // Settings -> Weather -> Current weather -> Map: Narita
        settings.findViewById<View>(R.id.weather_station_button).performClick()
        val stations = screen(settings, CurrentWeatherSettingsActivity::class.java)
        row(stations) { it is HeaderItem && it.name.toString().endsWith("Weather stations") }.findViewById<View>(R.id.action).performClick()
        val map = screen(stations, StationsMapActivity::class.java)
        val rows = { map.supportFragmentManager.fragments.firstOrNull()?.view as ListView? }
        StartTest.runUntil { (rows()?.adapter?.count ?: 0) == 2 }
        rows()!!.performItemClick(null, (0 until 2).first { rows()!!.adapter.getItem(it).toString().startsWith("Narita") }, 0L)
        shadowOf(stations).receiveResult(Intent(stations, StationsMapActivity::class.java), shadowOf(map).resultCode, shadowOf(map).resultIntent)
        back(stations, main, "metar", "RJAA")
    }
}

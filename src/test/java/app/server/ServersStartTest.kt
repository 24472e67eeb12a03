package app.server

import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.notification.OngoingNotificationController
import app.weather3.WeatherLoadTask
import app.weather3.WeatherManager
import android.net.NetworkCapabilities
import app.indicators.TemperatureIndicator
import app.navigation.MainFragment
import app.weather.ui.WeatherSprite
import app.weather4.DayTile
import java.io.File
import kotlin.math.roundToInt
import kotlinx.serialization.json.Json
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import rs.core.net.HttpError
import text.TextField
import util.json.JsonUtils
import weatherserver.WeatherServer
import yo.activity.StartTest
import yo.app.R
import yo.core.options.AppPreferences
import yo.host.YoWindowApplication
import yo.notification.StartInput
import yo.weather.ui.mp.WeatherAlertListActivity
import yo.widget.small.MiniWidgetProvider

/**
 * The program's start against the local weather server (README "Starting the program"): the main screen's HUD shows
 * the current weather and forecast of the home location that the server's IP detection names, from the server's input
 * (-Dweatherserver.input=<folder>, by default the sample of two locations).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class ServersStartTest {
    companion object {
        private val input = File(System.getProperty("weatherserver.input", "src/test/resources/weatherserver/sample"))
        lateinit var server: WeatherServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = start(input)
        }

        /** What the host gives the device: the names under "localhost" lead to this machine (RFC 6761), no other name resolves. */
        @JvmStatic
        fun start(input: File): WeatherServer {
            StartTest.log()
            val hosts = File.createTempFile("hosts", "")
            hosts.writeText("127.0.0.1 localhost android1.localhost android2.localhost android3.localhost android4.localhost location1.localhost location2.localhost comments.localhost landscape.localhost appdata.localhost radar.localhost\n")
            System.setProperty("jdk.net.hosts.file", hosts.path)
            return WeatherServer(input).also { it.start() }
        }

        /** The start's preparation, as a returning user (the location onboarding seen), with the device's network and the user's root domain: [server]. */
        @JvmStatic
        fun prepare(server: WeatherServer) {
            StartTest.prepare()
            connect(server)
            AppPreferences.setLocationOnboardingSeen(true)
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()

        /** The device's network, with internet (validated), and the user's root domain (the servers' setting): this machine. */
        @JvmStatic
        fun connect(server: WeatherServer = Companion.server) {
            val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
            AppPreferences.setUserRootDomain("localhost:${server.port}")
        }
    }

    @Test
    fun theMainScreenShowsTheHomeWeather() {
        val home = input.listFiles { f -> f.name.endsWith(".json") }!!.map { Json.parseToJsonElement(it.readText()) }.first { JsonUtils.getBoolean(it, "home", false) }
        val intervals = JsonUtils.getArray(home, "forecast/intervals/interval")!!
        val forecast = intervals.map { JsonUtils.getFloat(it, "temperature/value") }
        val activity = LocalServerStart.startTheMainScreen()
        val main = { activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment }
        val stage = StartTest.runGlThreadIn(activity) { main().win }.renderer.stage
        // the HUD once the home's weather has come: the weather panel's temperature, a day tile for each day of the forecast
        val panel = { StartTest.all(stage).filterIsInstance<TemperatureIndicator>().firstOrNull()?.let { StartTest.all(it) }?.filterIsInstance<TextField>()?.first()?.text }
        val tiles = { StartTest.all(stage).filterIsInstance<DayTile>() }
        val days = intervals.map { JsonUtils.getString(it, "start")!!.substring(0, 10) }.distinct().size
        val current = JsonUtils.getFloat(home, "current/temperature/value").roundToInt()
        val sky = { tile: DayTile -> StartTest.all(tile).filterIsInstance<WeatherSprite>().single() }
        StartTest.runUntil { panel() == "$current°" && tiles().size == days && tiles().drop(1).all { sky(it).isVisible } }
        val screen = StringBuilder()
        StartTest.dumpStage(stage, 0, screen)
        println(screen)
        assertEquals("$current°", panel())
        assertEquals(days, tiles().size)
        // today's tile is the compact one; the later days show the forecast's temperature and sky
        for (tile in tiles().drop(1)) {
            val parts = StartTest.all(tile)
            val temperature = parts.filterIsInstance<TextField>().first { it.name == "temperature" }.text!!.removeSuffix("°").toFloat()
            assertTrue("$temperature", temperature in forecast.min()..forecast.max())
            assertTrue(sky(tile).isVisible)
        }
    }
}

/**
 * The home's weather beyond the main screen, against the sample: the alert list shows the input's alerts, a widget and
 * the ongoing notification its temperature; the weather of a location the input lacks ends in the load's error.
 */
class ServersJobsStartTest : LocalServerStart() {
    @Test
    fun theHomesAlertsAndTemperatureAndAMissingLocation() {
        // the main screen, its GL thread run, loads the home's weather; the notification and the widget read it
        val activity = LocalServerStart.startTheMainScreen()
        StartTest.runGlThreadIn(activity) { (activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment).win }
        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun notified() = notifications.getNotification(OngoingNotificationController.notificationId)?.contentView
            ?.apply(app, FrameLayout(app))?.findViewById<TextView>(R.id.temperature)?.text.toString()
        StartTest.runUntil { notified() == "21°" }
        assertEquals("21°", notified())
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widget = widgets.createWidget(MiniWidgetProvider::class.java, R.layout.empty_layout)
        fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else listOfNotNull((v as? TextView)?.text?.toString())
        StartTest.runUntil { "21°" in texts(widgets.getViewFor(widget)) }
        assertTrue(texts(widgets.getViewFor(widget)).toString(), "21°" in texts(widgets.getViewFor(widget)))
        // the list that the HUD's alert button opens (Navigator.openAlerts)
        val list = Robolectric.buildActivity(WeatherAlertListActivity::class.java, Intent(app, WeatherAlertListActivity::class.java).putExtra("abstractId", "#home")).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.list)
        StartTest.runUntil { rows.childCount > 0 }
        assertEquals(listOf("Heat warning"), (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() })
        // above them the report's source, which came with them
        val source = list.findViewById<TextView>(R.id.abstract_text)
        assertEquals(View.VISIBLE to "Local stand-in alerts", source.visibility to source.text.toString())
        // London, which the input lacks: its weather request gets the server's 404, the load's error
        StartInput.location("""{"id":"gn:2643743","name":"London","path":"2635167/6269131/2643743","latitude":"51.5","longitude":"-0.12","e_time_zone":"00:00"}""")
        val task = WeatherLoadTask(WeatherManager.buildRequest("gn:2643743", "current").also { it.clientItem = "test" })
        task.start()
        StartTest.runUntil { task.isFinished }
        assertEquals(404, (task.error as HttpError).code)
    }
}

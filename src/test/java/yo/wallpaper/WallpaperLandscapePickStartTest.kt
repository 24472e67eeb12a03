/*
 * Runs the live wallpaper against a local weather server whose input is a temp copy of the widgets
 * folder plus the sample's appdata. A frame-end listener counts frames and records whether any
 * frame showed the wait screen. The settings then pick the Village in the landscape organizer and
 * turn weather on, and later the home moves to Toronto. After each change, showsAndDrawsOn waits
 * for the landscape id, no wait screen and a temperature text. It then requires more than ten
 * further frames from a live GL thread. waited is cleared before each change, so only wait screens
 * seen after it count.
 */
package yo.wallpaper

import android.widget.TextView
import androidx.preference.Preference
import app.background.AppHost
import app.landscape4.LandscapeView2
import app.server.ServersStartTest
import app.waitscreen.WaitScreen
import app.weather.cards.MomentInspector
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import text.TextField
import weatherserver.WeatherServer
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.landscape.LandscapeOrganizerActivity
import yo.host.ui.landscape.LandscapeOrganizerFragment
import yo.host.ui.landscape.OrganizerStartTest
import yo.lib.mp.model.YoModel
import yo.notification.StartInput
import yo.notification.rain.SunSandboxRunner

/**
 * The live wallpaper against the local server, home Tokyo, its weather on: the Village picked in its settings'
 * organizer, then the home moved to Toronto (the Classic): each time the wallpaper's wait screen shows while the
 * landscape loads and hides after, the landscape shows with the weather, and the GL thread draws on.
 */
@RunWith(SunSandboxRunner::class)
@Config(application = YoWindowApplication::class)
class WallpaperLandscapePickStartTest {
    companion object {
        private lateinit var server: WeatherServer

        /** The widgets' input (Tokyo, Toronto) with the sample's app data (the Classic's creatures). */
        @JvmStatic @BeforeClass
        fun startServer() {
            // Copying into a temp dir nests the sample's appdata under the input as "appdata"
            // without touching the resource folders.
            val input = kotlin.io.path.createTempDirectory("wallpaper").toFile()
            File("src/test/resources/weatherserver/widgets").copyRecursively(input)
            File("src/test/resources/weatherserver/sample/appdata").copyRecursively(File(input, "appdata"))
            server = ServersStartTest.start(input)
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    @Test
    fun aPickedLandscapeAndANewHomeShowAndTheFramesGoOn() {
        ServersStartTest.prepare(server)
        // Supplies the location's JSON, fixes the home to its id, then dispatches so listeners see
        // the change.
        fun home(id: String, location: String) {
            StartInput.location(location)
            YoModel.locationManager.changeFixedHomeId(id)
            YoModel.locationManager.dispatch()
        }
        // the home, fixed before the wallpaper starts: Tokyo
        AppHost.whenReady { home("gn:1850147", """{"id":"gn:1850147","name":"Tokyo","path":"1861060/1850144/1850147","latitude":"35.69","longitude":"139.69","e_time_zone":"9:00"}""") }
        val engine = WallpaperStartTest.attachEngine()
        // The wallpaper's GL thread, found by name; its isAlive lets the waits below stop early
        // when it dies.
        val glThread = Thread.getAllStackTraces().keys.first { it.name == "GLThread of the start" }
        val stage = { engine.view.stage }
        // the frames drawn, and whether one of them showed the wait screen
        val frames = AtomicInteger()
        val waited = AtomicBoolean()
        // Runs on the GL thread while the test thread reads the counts, hence the atomics.
        engine.view.renderer.onFrameEnd.add {
            frames.incrementAndGet()
            if (StartTest.all(stage()).any { it is WaitScreen && it.isWorldVisible }) waited.set(true)
        }
        // Reading the stage can throw before it exists; that case counts as nothing shown.
        val shown = { runCatching { StartTest.all(stage()).filter { it.isWorldVisible } }.getOrDefault(emptyList()) }
        val landscape = { shown().filterIsInstance<LandscapeView2>().firstOrNull()?.takeIf { it.isAttached() }?.getInfo()?.id }
        // True when a visible MomentInspector holds a TextField like "12°" or "-3°": an optional
        // minus, digits, a degree sign.
        val temperature = { shown().filterIsInstance<MomentInspector>().flatMap { StartTest.all(it) }.filterIsInstance<TextField>().any { it.text.orEmpty().matches(Regex("-?\\d+°")) } }
        StartTest.runUntil { landscape() != null }
        fun showsAndDrawsOn(id: String) {
            // A dead GL thread ends the wait at once, so the assertions below report it instead of
            // a timeout.
            StartTest.runUntil { !glThread.isAlive || landscape() == id && shown().none { it is WaitScreen } && temperature() }
            val before = frames.get()
            // With 40 frames drawn before, this waits for 51 or more.
            StartTest.runUntil { !glThread.isAlive || frames.get() > before + 10 }
            assertTrue("the GL thread ended", glThread.isAlive)
            assertTrue("no wait screen while it loaded", waited.get())
            assertEquals(id, landscape())
            assertTrue("the wait screen stays", shown().none { it is WaitScreen })
            assertTrue("no weather", temperature())
        }
        // the settings: Landscape, the organizer's Village; Show weather on
        val settings = Robolectric.buildActivity(WallpaperSettingsActivity::class.java).setup()
        val fragment = { settings.get().getCurrentFragment() as? WallpaperSettingsActivity.MyFragment }
        StartTest.runUntil { fragment()?.findPreference<Preference>("landscape")?.title == "Landscape" }
        fragment()!!.findPreference<Preference>("landscape")!!.performClick()
        val request = shadowOf(settings.get()).nextStartedActivityForResult.intent
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java, request).setup().get()
        val list = { organizer.supportFragmentManager.findFragmentById(android.R.id.content) as LandscapeOrganizerFragment? }
        StartTest.runUntil { list()?.isVisible == true && OrganizerStartTest.categories(list()!!).adapter!!.itemCount > 0 }
        OrganizerStartTest.items(list()!!, "Live landscapes").first { it.findViewById<TextView>(R.id.title).text == "Village" }.performClick()
        StartTest.runUntil { organizer.isFinishing }
        waited.set(false)
        // The organizer's code and intent go to the settings screen as the system would return
        // them.
        shadowOf(settings.get()).receiveResult(request, shadowOf(organizer).resultCode, shadowOf(organizer).resultIntent)
        fragment()!!.findPreference<Preference>("show_weather")!!.performClick()
        settings.pause()
        showsAndDrawsOn("com.yowindow.village2")
        // the home moved to Toronto, whose landscape is the default one
        waited.set(false)
        home("gn:6167865", """{"id":"gn:6167865","name":"Toronto","path":"6251999/6093943/6167865","latitude":"43.7","longitude":"-79.42","e_time_zone":"-5:00"}""")
        showsAndDrawsOn("com.yowindow.village")
    }
}

package app.startup

import android.view.View
import app.indicators.TemperatureIndicator
import app.navigation.MainScreenStart
import app.server.ServersStartTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import text.TextField
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R

/**
 * Back at once after the launch (home Tokyo 13°, the local server): the window takes it once its preload has made its
 * screen (the fling check) and closes; started again and finished as its wait screen asks for the weather, or while its
 * village loads, it ends with no throw; the app started again shows the main screen with the home's weather.
 */
class EarlyBackStartTest : MainScreenStart() {
    companion object {
        @JvmStatic @BeforeClass
        fun tokyo() {
            server.stop()
            val input = kotlin.io.path.createTempDirectory("weather").toFile()
            File(input, "1850147.json").writeText(File("src/test/resources/weatherserver/tv/1850147.json").readText().replace("\"value\": \"12\"", "\"value\": \"13\""))
            server = ServersStartTest.start(input)
        }
    }

    @Test
    fun backAtOnceClosesTheWindowOnceItCan() {
        ServersStartTest.prepare(server)
        val launch = Robolectric.buildActivity(MainActivity::class.java).setup()
        StartTest.runUntil { launch.get().findViewById<View>(R.id.main_content) != null }
        launch.get().onBackPressed()
        StartTest.runGlThreadIn(launch.get()) { fragment(launch.get()).win }
        StartTest.runUntil { launch.get().isFinishing }
        assertTrue(launch.get().isFinishing)
        launch.pause().stop().destroy()
        // started again and finished as its wait screen asks for the home's weather (from the GL thread, through the main
        // looper, which the test holds meanwhile): the request, run once the window has gone, is dropped with it
        val asking = Robolectric.buildActivity(MainActivity::class.java).setup()
        StartTest.runGlThreadIn(asking.get()) { fragment(asking.get()).win }
        val end = System.currentTimeMillis() + 10_000
        while (runCatching { fragment(asking.get()).win.glView.waitScreenController.waitScreen.progressPanel }.getOrNull() == null && System.currentTimeMillis() < end) Thread.sleep(5)
        asking.get().finish()
        asking.pause().stop().destroy()
        // started again and finished while its village loads (made, its parts' art still loading): its parts are disposed unloaded
        val loading = Robolectric.buildActivity(MainActivity::class.java).setup()
        StartTest.runGlThreadIn(loading.get()) { fragment(loading.get()).win }
        StartTest.runUntil { runCatching { fragment(loading.get()).win.getPreloadTask()!!.landscape }.isSuccess }
        loading.get().finish()
        loading.pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val stage = StartTest.runGlThreadIn(again) { fragment(again).win }.renderer.stage
        val shown = { StartTest.all(stage).filterIsInstance<TemperatureIndicator>().firstOrNull()?.let { StartTest.all(it) }?.filterIsInstance<TextField>()?.first()?.text }
        StartTest.runUntil { shown() == "13°" }
        assertEquals("13°", shown())
    }
}

package app.devtools

import android.view.View
import app.background.AppHost
import app.navigation.MainScreenStart
import app.server.ServersStartTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.notification.StartInput

/**
 * The tablet's reload button (TabletScreenController's round button after the landscape button), on a returning user's
 * fixed home, Bergen of weatherserver/reload, with its weather: the window reloads on the main thread and the GL thread
 * lives on, the home and its weather on the screen.
 */
class TabletReloadStartTest : MainScreenStart() {
    companion object {
        @JvmStatic @BeforeClass
        fun useBergen() {
            server.stop()
            server = ServersStartTest.start(File("src/test/resources/weatherserver/reload"))
        }
    }

    @Test @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    fun theReloadButtonKeepsTheGlThread() {
        ServersStartTest.prepare(server)
        // Once the host is ready, Bergen is added and made the fixed home, which the main screen
        // then uses as its home.
        AppHost.whenReady {
            StartInput.location("""{"id":"gn:3161732","name":"Bergen","path":"3144096/3151864/3161732","latitude":"60.39","longitude":"5.32","e_time_zone":"1:00"}""")
            YoModel.locationManager.changeFixedHomeId("gn:3161732")
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StartTest.runUntil { activity.findViewById<View>(R.id.main_content) != null }
        val main = fragment(activity)
        // The GL thread runs at 800 by 1280, the same size as the tablet qualifiers. The window is
        // handed over through a lambda.
        StartTest.runGlThreadIn(activity, 800, 1280) { main.win }
        // glView.screen is read inside runCatching because it can throw before the screen exists.
        StartTest.runUntil { main.win.isStarted() && runCatching { main.win.glView.screen }.isSuccess }
        val screen = main.win.glView.screen
        // Returns a pair: the shown location's id, and whether its moment has weather. The pair is
        // read on the GL thread.
        val weather = { onGl(main) { screen.view.momentSession.model.let { it.currentInfo?.id to it.computeController.weather.moment.hasWeather } } }
        StartTest.runUntil { weather() == ("gn:3161732" to true) }
        // The reload button is the sibling that follows LandscapeButton in its parent's children.
        tap(main, onGl(main) { StartTest.all(screen).filterIsInstance<LandscapeButton>().single().let { it.parent!!.children[it.parent!!.children.indexOf(it) + 1] } })
        // Keeps polling until two seconds have passed, which gives the reload time to run.
        val end = System.currentTimeMillis() + 2000
        StartTest.runUntil { System.currentTimeMillis() > end }
        // This reading goes through onGl, so it also shows that the GL thread still answers after
        // the reload.
        assertEquals("gn:3161732" to true, weather())
    }
}

package app.sky

import android.widget.ListView
import app.navigation.MainScreenStart
import app.server.ServersStartTest
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import weatherserver.WeatherServer
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.host.ui.landscape.OrganizerStartTest

/**
 * Amelie against the local weather server on an input of its own (`weatherserver/amelie`: a home whose weather is
 * partly cloudy): chosen in the menu's Surprises on the Classic, it puts the animal clouds into the sky's clouds.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class AmelieStartTest {
    companion object {
        private lateinit var server: WeatherServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = ServersStartTest.start(File("src/test/resources/weatherserver/amelie"))
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    @Test
    fun amelieTurnsTheSkysCloudsIntoAnimals() {
        val main = OrganizerStartTest.startMainScreen { ServersStartTest.prepare(server) }
        val glThread = Thread.getAllStackTraces().keys.first { it.name == "GLThread of the start" }
        // the sky's four partly cloudy clouds, and the window cloudy
        val clouds = { runCatching { StartTest.all(main.win.glView.stage).filterIsInstance<RecentItemSource>().single().getLandscape().getClouds().toList() }.getOrDefault(emptyList()) }
        StartTest.runUntil { !glThread.isAlive || clouds().size == 4 && main.win.isCloudy() }
        assertTrue("no partly cloudy sky", clouds().size == 4 && main.win.isCloudy())
        // the header's menu, its Surprises, Amelie
        val app = shadowOf(RuntimeEnvironment.getApplication())
        for (attempt in 1..3) {
            MainScreenStart.tap(main, main.win.glView.screen.header.secondaryButton)
            val until = System.currentTimeMillis() + 10_000
            StartTest.runUntil { app.latestPopupWindow?.isShowing == true || System.currentTimeMillis() > until }
            if (app.latestPopupWindow?.isShowing == true) break
        }
        app.latestPopupWindow.contentView.findViewById<android.view.View>(R.id.surprise).performClick()
        StartTest.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list)
        val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as app.menu2.MenuItem2).label == "Amelie" }
        list.performItemClick(list.adapter.getView(i, null, list), i, 0L)
        // each cloud takes an animal, shown in it
        val animals = { clouds().count { c -> c.getCloudSprite().let { it != null && it.parent === c && it.clipSet.isVisible } } }
        StartTest.runUntil { !glThread.isAlive || animals() == 4 }
        assertTrue("the GL thread ended", glThread.isAlive)
        assertTrue("animal clouds: ${animals()} of 4", animals() == 4)
    }
}

package tutorial

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import app.background.AppHost
import app.navigation.MainScreenStart
import app.platform.RecentItemsController
import app.server.ServersStartTest
import app.startup.MainPreloadTask
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import time.TimeUtils
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.notification.StartInput
import yo.notification.rain.SunSandboxRunner

/**
 * An old install (first version 1040) of a returning user, home Wellington fixed, over five starts of one saved state: the
 * water banner, the landscape discovery guide at its due start, the "Open any landscape for free" banner on the next, the
 * discovery guide again, and the Ocean's banner, whose Open selects the Ocean.
 */
@RunWith(SunSandboxRunner::class)
class GuideGateStartTest : MainScreenStart() {
    companion object {
        @JvmStatic @BeforeClass
        fun useWellington() {
            server.stop()
            val dir = kotlin.io.path.createTempDirectory("wellington").toFile()
            File(dir, "2179537.json").writeText("""{"home":true,"location":{"name":"Wellington","path":"2186224/2179537","latitude":"-41.29","longitude":"174.78","e_time_zone":"13:00"},
                "current":{"temperature":{"value":"18"},"sky":{"clouds":{"value":"clear"},"precipitation":{"mode":"no"}},"provider":{"id":"metar"}},
                "forecast":{"provider":{"id":"yrno"},"intervals":{"interval":[{"start":"2026-12-15T00:00:00Z","end":"2026-12-16T00:00:00Z","temperature":{"value":"19"},"sky":{"clouds":{"value":"clear"},"precipitation":{"mode":"no"}}}]}}}""")
            server = ServersStartTest.start(dir)
        }
    }

    /** The main activity as the launcher starts it (the app and its saved state kept from the starts before), until its HUD is up. */
    private fun start(): ActivityController<MainActivity> {
        val start = Robolectric.buildActivity(MainActivity::class.java).setup()
        StartTest.runUntil { start.get().findViewById<View>(R.id.main_content) != null }
        val main = fragment(start.get())
        val surface = { runCatching { (main.win.getPreloadTask() as MainPreloadTask).glSurfaceView }.getOrNull() }
        StartTest.runUntil { surface() != null }
        StartTest.runGlThread(surface()!!, surface()!!.renderer, 480, 800)
        StartTest.runUntil { main.win.isStarted() && runCatching { main.win.glView.screen.header.secondaryButton.isWorldVisible }.getOrDefault(false) }
        return start
    }

    @Test
    fun eachGuideComesAtItsStart() {
        ServersStartTest.prepare(server)
        TimeUtils.setCurrentTime(TimeUtils.parseTime("2026-12-15T03:00:00Z"))
        RecentItemsController.putInt("options.firstVersionCode", 1040)
        RecentItemsController.putString("options.firstLaunchVersion", "1.0")
        AppOptions.setTimeSwipeLearned(true)
        AppOptions.markFeatureSeen("hudHint")
        AppOptions.setTutorialInspectorTouchDone(true)
        AppHost.whenReady {
            StartInput.location("""{"id":"gn:2179537","name":"Wellington","path":"2186224/2179537","latitude":"-41.29","longitude":"174.78","e_time_zone":"13:00"}""")
            YoModel.locationManager.changeFixedHomeId("gn:2179537")
        }
        val shown = ArrayList<String>()
        repeat(5) { i ->
            val start = start()
            val main = fragment(start.get())
            val chain = main.win.getGuideController()
            StartTest.runUntil { chain.currentGuide != null }
            if (chain.currentGuide is ButtonGuide) {
                StartTest.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
                val banner = ShadowDialog.getLatestDialog() as AlertDialog
                shown += shadowOf(banner).title?.toString().orEmpty().ifEmpty { banner.findViewById<TextView>(android.R.id.message).text.lines()[0] }
                if (i < 4) banner.dismiss() else banner.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            } else shown += chain.currentGuide!!.javaClass.simpleName
            // the discovery guide waits 5 s and shows its popup 10 s
            StartTest.runUntil { chain.currentGuide == null }
            if (i == 4) StartTest.runUntil { YoModel.landscapeManager.getSelectedLandscapeId() == "com.yowindow.ocean" }
            start.pause().stop().destroy()
        }
        assertEquals(listOf("Water on photos is moving now!", "LandscapeDiscoveryGuide", "Open any landscape for free",
            "LandscapeDiscoveryGuide", "Ocean - Updated"), shown)
        assertEquals("com.yowindow.ocean", YoModel.landscapeManager.getSelectedLandscapeId())
    }
}

/**
 * An old install (first version 1040) whose "Fix Weather" tooltip is due when the Ocean's banner comes: the banner stays,
 * the tooltip waits for a later start.
 */
@RunWith(SunSandboxRunner::class)
class PromoGuideStartTest : ReturningUserStart() {
    @Test
    fun aDueTooltipLeavesTheOceansBannerUp() {
        val main = fragment(startMainScreen {
            TimeUtils.setCurrentTime(TimeUtils.parseTime("2026-12-15T03:00:00Z"))
            RecentItemsController.putInt("options.firstVersionCode", 1040)
            RecentItemsController.putString("options.firstLaunchVersion", "1.0")
            AppOptions.markFeatureSeen("waterOnPhoto")
            AppOptions.setOpenAnyLandscapeOffered(true)
            AppOptions.setReportWeatherGuideCount(3)
            returning()
        })
        val chain = main.win.getGuideController()
        StartTest.runUntil { chain.currentGuide != null }
        assertTrue(chain.currentGuide is NewLandscapeGuide)
        StartTest.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Ocean - Updated", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
    }
}

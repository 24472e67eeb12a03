package app.navigation

import android.app.Activity
import android.content.Intent
import app.navigation.MainMenuStartTest.Companion.started
import app.server.ServersStartTest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import weatherserver.WeatherServer
import yo.activity.StartTest
import yo.host.YoWindowApplication

/** The header's location button opens the location picker; the location picked there becomes the main screen's. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class LocationSwitchStartTest {
    companion object {
        private lateinit var server: WeatherServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = ServersStartTest.start(MainMenuStartTest.input())
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    @Test
    fun aLocationPickedOnThePickerBecomesTheMainScreens() {
        val activity = MainMenuStartTest.startMainScreen(server)
        val main = MainMenuStartTest.fragment(activity)
        MainMenuStartTest.tap(main, main.win.glView.screen.header.actionsView)
        val picker = started()!!
        assertEquals(yo.location.ui.mp.search.LocationPickerActivity::class.java.name, picker.component?.className)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra("locationId", "gn:3143244"))
        val selector = main.win.getWindowModel().model
        StartTest.runUntil { selector.mainInfo?.id == "gn:3143244" }
        assertEquals("gn:3143244", selector.mainInfo?.id)
    }
}

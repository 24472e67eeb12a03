package app.navigation

import android.content.Intent
import android.net.Uri
import app.server.ServersStartTest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import weatherserver.WeatherServer
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.host.YoWindowApplication

/** A weather link (http://<host>/weather?location_id=gn:...) opens the main screen at its location. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class WeatherLinkStartTest {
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
    fun aWeatherLinkOpensTheMainScreenAtItsLocation() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost:${server.port}/weather?location_id=gn:3143244")).addCategory(Intent.CATEGORY_BROWSABLE)
        val handlers = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(link, 0)
        assertEquals(listOf(MainActivity::class.java.name), handlers.map { it.activityInfo.name })
        val main = MainMenuStartTest.fragment(MainMenuStartTest.startMainScreen(server, link.setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)))
        val selector = main.win.getWindowModel().model
        StartTest.runUntil { selector.mainInfo?.id == "gn:3143244" }
        assertEquals("gn:3143244", selector.mainInfo?.id)
    }
}

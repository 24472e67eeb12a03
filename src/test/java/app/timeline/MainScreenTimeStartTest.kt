package app.timeline

import app.geometry.Vec2
import app.navigation.MainMenuStartTest
import app.navigation.MainMenuStartTest.Companion.onGl
import app.server.ServersStartTest
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import weatherserver.WeatherServer
import yo.activity.StartTest
import yo.host.YoWindowApplication

/** The shown time: a drag over the landscape moves it on, the "Live" button brings it back to now. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class MainScreenTimeStartTest {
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
    fun aDragOverTheLandscapeMovesTheTimeAndLiveBringsItBack() {
        val main = MainMenuStartTest.fragment(MainMenuStartTest.startMainScreen(server))
        val moment = main.win.getWindowModel().session.moment
        val before = onGl(main) { moment.getLocalTime() }
        MainMenuStartTest.touch(main, *(0..6).map { Vec2(100f + it * 50f, 380f) }.toTypedArray())
        // the flick's inertia moves the time on for a while: it settles before "Live" is tapped
        var last = before
        StartTest.runUntil { Thread.sleep(300); onGl(main) { moment.getLocalTime() }.let { t -> (t == last).also { last = t } } }
        assertTrue(onGl(main) { !moment.isLive() && moment.getLocalTime() != before })
        val live = main.win.glView.screen.liveButtonController.button
        StartTest.runUntil { onGl(main) { live.isWorldVisible } }
        MainMenuStartTest.tap(main, live)
        StartTest.runUntil { onGl(main) { moment.isLive() } }
        assertTrue(onGl(main) { moment.isLive() })
    }
}

package yo.tv

import androidx.test.platform.app.InstrumentationRegistry
import app.alarm.NotificationOptions
import app.server.ServersStartTest
import app.task2.AppWindow
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.Stage
import weatherserver.WeatherServer
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.mp.model.YoModel

/** TV mode against the local weather server on the TV input (src/test/resources/weatherserver/tv: home Tokyo, Reykjavik). */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class, qualifiers = "television")
abstract class TvServerStart {
    companion object {
        lateinit var server: WeatherServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = ServersStartTest.start(File("src/test/resources/weatherserver/tv"))
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()
    }

    lateinit var activity: TvActivity

    fun root() = activity.supportFragmentManager.findFragmentById(R.id.tv_root_fragment) as TvRootFragment

    fun win(): AppWindow = root().rootController

    /** The dock, opened as the left key's handler opens it. */
    fun dock(): NavigationFragment {
        root().showCurrentLocation()
        return root().childFragmentManager.findFragmentById(R.id.tv_navigation_dock) as NavigationFragment
    }

    /** TvActivity as the leanback launcher starts it, its GL thread run by the test, until the window has started on the home. */
    fun startTv(): Stage {
        ServersStartTest.prepare(server)
        // a TV has no touch screen: the remote's keys move the focus
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        activity = Robolectric.buildActivity(TvActivity::class.java).setup().get()
        val stage = StartTest.runGlThreadIn(activity, 960, 540) { win() }.renderer.stage
        // rain notifications off: their sunrise (sun.SunTimes) can't run here, Robolectric never loads sun.* into its sandbox
        NotificationOptions.rainOptions.isEnabled = false
        StartTest.runUntil { win().isStarted() && YoModel.locationManager.resolveId("#home") == "gn:1850147" &&
            root().childFragmentManager.findFragmentById(R.id.tv_navigation_dock) != null }
        return stage
    }

    /** [block] on the window's GL thread, its result; null when the thread does not answer (it has died). */
    fun <T> onGl(block: () -> T): T? {
        val done = CountDownLatch(1)
        var result: T? = null
        win().glThreadController.post { result = block(); done.countDown() }
        return if (done.await(10, TimeUnit.SECONDS)) result else null
    }
}

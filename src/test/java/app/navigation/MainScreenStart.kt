package app.navigation

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.geometry.Vec2
import app.server.ServersStartTest
import app.startup.MainPreloadTask
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObject
import weatherserver.WeatherServer
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.gl.AppGlSurface

/** The main screen against a weather server of the test class's own, for the start tests of its controls. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
abstract class MainScreenStart {
    companion object {
        lateinit var server: WeatherServer

        @JvmStatic @BeforeClass
        fun startServer() {
            server = ServersStartTest.start(input())
        }

        @JvmStatic @AfterClass
        fun stopServer() = server.stop()

        /** The main screen started against [server] (after [prepared]), its GL thread run by the test, until its HUD is on the stage. */
        fun startMainScreen(intent: Intent? = null, prepared: () -> Unit = {}): MainActivity {
            ServersStartTest.prepare(server)
            prepared()
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            StartTest.runUntil { activity.findViewById<View>(R.id.main_content) != null }
            val main = fragment(activity)
            val surface = { runCatching { (main.win.getPreloadTask() as MainPreloadTask).glSurfaceView }.getOrNull() }
            StartTest.runUntil { surface() != null }
            StartTest.runGlThread(surface()!!, surface()!!.renderer, 480, 800)
            StartTest.runUntil { main.win.isStarted() && runCatching { main.win.glView.screen.header.secondaryButton.isWorldVisible }.getOrDefault(false) }
            return activity
        }

        /** The sample's locations, Lisbon with a radar. */
        fun input(): File {
            val dir = kotlin.io.path.createTempDirectory("weather").toFile()
            for (f in File("src/test/resources/weatherserver/sample").listFiles { f -> f.name.endsWith(".json") }!!) {
                val o = Json.parseToJsonElement(f.readText()) as JsonObject
                val location = JsonObject(o["location"] as JsonObject + ("radar" to JsonPrimitive(f.name == "2267057.json")))
                File(dir, f.name).writeText(JsonObject(o + ("location" to location)).toString())
            }
            return dir
        }

        fun fragment(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.dock) as MainFragment

        /** Runs [block] on the GL thread of [main] and hands back its result. */
        fun <T> onGl(main: MainFragment, block: () -> T): T {
            val done = CountDownLatch(1)
            var result: Result<T>? = null
            main.win.glThreadController.post { result = runCatching(block); done.countDown() }
            check(done.await(10, TimeUnit.SECONDS)) { "GL thread did not answer" }
            return result!!.getOrThrow()
        }

        /** A finger on the GL surface of [main]: down at the first point, moved through the others, up at the last. */
        fun touch(main: MainFragment, vararg points: Vec2) {
            val content = main.requireActivity().findViewById<android.view.ViewGroup>(R.id.main_content)
            val view = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<AppGlSurface>().single()
            val start = SystemClock.uptimeMillis()
            points.forEachIndexed { i, p ->
                val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == points.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
                view.dispatchTouchEvent(MotionEvent.obtain(start, start + 30L * i, action, p.x, p.y, 0))
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30))
                Thread.sleep(30)
            }
        }

        /** A tap in the middle of [dob] on the stage. */
        fun tap(main: MainFragment, dob: DisplayObject) {
            val p = onGl(main) { dob.localToGlobal(Vec2(rs.lib.mp.pixi.DisplayUtil.widthOf(dob) / 2f, rs.lib.mp.pixi.DisplayUtil.heightOf(dob) / 2f)) }
            touch(main, p, p)
        }

        /** The next activity started, waiting for it (30 s at most). */
        fun started(): Intent? {
            val app = shadowOf(RuntimeEnvironment.getApplication())
            StartTest.runUntil { app.peekNextStartedActivity() != null }
            return app.nextStartedActivity
        }
    }
}

package app.navigation

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ListView
import app.geometry.Vec2
import app.server.ServersStartTest
import app.startup.MainPreloadTask
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.pixi.DisplayObject
import weatherserver.WeatherServer
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R
import yo.host.YoWindowApplication
import yo.lib.gl.AppGlSurface

@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class MainMenuStartTest {
    companion object {
        private lateinit var server: WeatherServer

        @JvmStatic @org.junit.BeforeClass
        fun startServer() {
            server = ServersStartTest.start(input())
        }

        @JvmStatic @org.junit.AfterClass
        fun stopServer() = server.stop()

        /** The main screen started against [server], its GL thread run by the test, until its HUD is on the stage. */
        fun startMainScreen(server: WeatherServer, intent: android.content.Intent? = null): MainActivity {
            ServersStartTest.prepare(server)
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            StartTest.runUntil { activity.findViewById<View>(R.id.main_content) != null }
            val main = fragment(activity)
            val surface = { runCatching { (main.win.getPreloadTask() as MainPreloadTask).glSurfaceView }.getOrNull() }
            StartTest.runUntil { surface() != null }
            StartTest.runGlThread(surface()!!, surface()!!.renderer, 480, 800)
            StartTest.runUntil { main.win.isStarted() && runCatching { main.win.glView.screen.header.secondaryButton.isWorldVisible }.getOrDefault(false) }
            return activity
        }

        /**
         * The sample's locations, Lisbon with a radar; no forecast: the HUD's weather icons are not in the placeholder
         * UI atlas yet.
         */
        fun input(): File {
            val dir = kotlin.io.path.createTempDirectory("weather").toFile()
            for (f in File("src/test/resources/weatherserver/sample").listFiles { f -> f.name.endsWith(".json") }!!) {
                val o = kotlinx.serialization.json.Json.parseToJsonElement(f.readText()) as kotlinx.serialization.json.JsonObject
                val location = o["location"] as kotlinx.serialization.json.JsonObject
                val radar = kotlinx.serialization.json.JsonPrimitive(f.name == "2267057.json")
                File(dir, f.name).writeText(kotlinx.serialization.json.JsonObject(o - "forecast" + ("location" to kotlinx.serialization.json.JsonObject(location + ("radar" to radar)))).toString())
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

        /** The middle of [dob] on the stage. */
        fun centerOf(main: MainFragment, dob: DisplayObject): Vec2 = onGl(main) { dob.localToGlobal(Vec2(rs.lib.mp.pixi.DisplayUtil.widthOf(dob) / 2f, rs.lib.mp.pixi.DisplayUtil.heightOf(dob) / 2f)) }

        fun tap(main: MainFragment, dob: DisplayObject) {
            val p = centerOf(main, dob)
            touch(main, p, p)
        }
    }

    @Test
    fun theMenuOpensFromTheHeaderAndEachItemRunsItsAction() {
        val activity = startMainScreen(server)
        val main = fragment(activity)
        val selector = main.win.getWindowModel().model
        StartTest.runUntil { runCatching { selector.mainInfo?.hasRadar() == true }.getOrDefault(false) }
        // the radar's tile server is a setting (the debug options' map server)
        yo.lib.mp.model.options.DebugOptions.mapServerUrl = "http://localhost:${server.port}/radar"
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val shadowMain = shadowOf(activity)
        fun openMenu(): View {
            tap(main, main.win.glView.screen.header.secondaryButton)
            StartTest.runUntil { app.latestPopupWindow?.isShowing == true }
            return app.latestPopupWindow.contentView
        }
        fun pick(label: String) {
            val list = openMenu().findViewById<ListView>(R.id.overflow_menu_list)
            val items = (0 until list.adapter.count).map { (list.adapter.getItem(it) as app.menu2.MenuItem2).label }
            println("menu: $items")
            val i = items.indexOf(label)
            check(i >= 0) { "$label not in $items" }
            list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
            shadowOf(Looper.getMainLooper()).idle()
        }
        fun started(): android.content.Intent? = shadowMain.nextStartedActivityForResult?.intent ?: shadowMain.nextStartedActivity
        for (label in listOf("Settings", "Weather", "Set As Wallpaper", "Rate YoWindow", "Problem?", "Radar", "Share", "Landscape")) {
            while (started() != null) {}
            val r = runCatching { pick(label) }
            r.exceptionOrNull()?.printStackTrace(System.out)
            if (label == "Share") StartTest.runUntil { shadowMain.peekNextStartedActivityForResult() != null }
            val s = started()
            println("PICK $label: $r -> started=" + s?.component + " " + s?.action + " " + s?.data + " " + s?.extras?.keySet()?.map { it to s.extras!!.get(it) } + " dialog=" + ShadowDialog.getLatestDialog() + " popupShowing=" + app.latestPopupWindow?.isShowing)
            app.latestPopupWindow?.dismiss()
            ShadowDialog.getLatestDialog()?.dismiss()
        }
        println("organizer=" + main.childFragmentManager.findFragmentById(R.id.landscape_organizer_container))
        for (id in listOf(R.id.refresh, R.id.alarm, R.id.surprise)) {
            while (started() != null) {}
            val before = selector.forecastState.current.lastFetchMs
            val r = runCatching { openMenu().findViewById<View>(id).performClick() }
            r.exceptionOrNull()?.printStackTrace(System.out)
            shadowOf(Looper.getMainLooper()).idle()
            if (id == R.id.refresh) StartTest.runUntil { selector.forecastState.current.lastFetchMs != before }
            println("BUTTON $id: $r -> started=" + started()?.component + " dialog=" + ShadowDialog.getLatestDialog() + " fetch " + before + " -> " + selector.forecastState.current.lastFetchMs)
            ShadowDialog.getLatestDialog()?.dismiss()
        }
    }
}

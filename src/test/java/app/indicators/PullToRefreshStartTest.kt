package app.indicators

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import app.navigation.MainFragment
import app.server.ServersStartTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import rs.core.task.Task2
import rs.core.task.TaskResult
import tutorial.ReturningUserStart
import yo.activity.StartTest
import yo.app.R
import yo.lib.gl.AppGlSurface

/**
 * Pull-to-refresh on the landscape: a pull past the refresh distance loads the weather again on the main thread and the
 * GL thread lives on; a pull while that load runs starts no second one; a short pull and an upward drag load nothing;
 * the same on a second location picked on the picker (Osaka, whose info the app downloads).
 */
class PullToRefreshStartTest : ReturningUserStart() {
    companion object {
        /** Tokyo's input (weatherserver/tv) with Osaka (weatherserver/pull). */
        @JvmStatic @BeforeClass
        fun addOsaka() {
            val dir = kotlin.io.path.createTempDirectory("weather").toFile()
            File("src/test/resources/weatherserver/tv").copyRecursively(dir)
            File("src/test/resources/weatherserver/pull").copyRecursively(dir)
            server.stop()
            server = ServersStartTest.start(dir)
        }
    }

    @Test
    fun aPullPastTheDistanceLoadsTheWeatherAgain() {
        val main = fragment(startMainScreen { returning() })
        val stage = main.win.glView.screen.requireStage()
        val panel = { onGl(main) { StartTest.all(stage).filterIsInstance<TemperatureIndicator>().first().txt.text } }
        StartTest.runUntil { panel() == "12°" }
        val loads = mutableListOf<Task2>()
        main.win.getWindowModel().model.forecastState.taskEvent.add { loads.add((it as TaskResult).task) }
        val asked = { server.answered.count { it.endsWith("/index.pl") } }
        val before = asked()
        pull(main, 30f)
        pull(main, -100f)
        // nothing loads; meanwhile the weather downloaded at the start gets older than 5 s (a record younger is kept)
        runFor(6000)
        assertEquals(0, loads.size)
        // the second pull is let go before the main thread has run the first one's load
        pull(main, 250f)
        pull(main, 250f)
        Thread.sleep(200)
        StartTest.runUntil { loads.isNotEmpty() && loads.all { it.isFinished } && asked() >= before + 2 }
        runFor(1000)
        assertEquals(1, loads.size)
        assertTrue(loads.single().isSuccess() && asked() >= before + 2)
        assertEquals("12°", panel())
        // Osaka, not yet known to the app, answered by the picker that the header's location button opens; the switch's end
        // tells the home fixed after the start (returning) with the selection, a location change with no switch running
        tap(main, main.win.glView.screen.header.actionsView)
        shadowOf(main.requireActivity()).receiveResult(started()!!, Activity.RESULT_OK, Intent().putExtra("locationId", "gn:1853909"))
        StartTest.runUntil { panel() == "17°" }
        loads.clear()
        pull(main, 30f)
        runFor(6000)
        assertEquals(0, loads.size)
        val osaka = asked()
        pull(main, 250f)
        StartTest.runUntil { loads.isNotEmpty() && loads.all { it.isFinished } && asked() >= osaka + 2 }
        assertEquals("gn:1853909", onGl(main) { main.win.getWindowModel().model.selectedId })
        assertTrue(loads.single().isSuccess() && asked() >= osaka + 2)
        assertEquals("17°", panel())
    }

    /** A finger dragged [dy] px down from (240, 250) on the GL surface, the main thread not run meanwhile. */
    private fun pull(main: MainFragment, dy: Float) {
        val content = main.requireActivity().findViewById<ViewGroup>(R.id.main_content)
        val view = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<AppGlSurface>().single()
        val start = SystemClock.uptimeMillis()
        for (i in 0..5) {
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 5) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + 30L * i, action, 240f, 250f + dy * i / 5, 0))
            Thread.sleep(30)
        }
    }

    private fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        StartTest.runUntil { System.currentTimeMillis() > end }
    }
}

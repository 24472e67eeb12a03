package app.balloon

import android.widget.ListView
import app.landscape4.BaseScreen
import app.navigation.MainScreenStart
import balloons.BalloonsPart
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import yo.activity.StartTest
import yo.app.R

/**
 * Fiesta, from the start against the local server (the sample: Lisbon, the Classic, a wind of 4 m/s): chosen in the
 * menu's Surprises, the Classic's balloons part lets its balloons go (BalloonsPart.handleCommand), and they drift with
 * the wind on the stage.
 */
class FiestaStartTest : MainScreenStart() {
    private fun parts(part: BaseScreen): List<BaseScreen> = listOf(part) + part.children.flatMap { parts(it) }

    @Test
    fun theClassicsBalloonsGoWithTheWind() {
        val main = fragment(startMainScreen())
        val glThread = Thread.getAllStackTraces().keys.first { it.name == "GLThread of the start" }
        val landscape = { runCatching { main.win.glView.screen.landscapeNest.landscape }.getOrNull() }
        val part = { runCatching { parts(landscape()!!.rootPart).filterIsInstance<BalloonsPart>().single() }.getOrNull() }
        StartTest.runUntil { landscape()?.getInfo()?.id == "com.yowindow.village" && part()?.attached == true && !landscape()!!.context.windSpeed().isNaN() }
        // the header's menu, its Surprises, Fiesta
        val app = shadowOf(RuntimeEnvironment.getApplication())
        for (attempt in 1..3) {
            tap(main, main.win.glView.screen.header.secondaryButton)
            val until = System.currentTimeMillis() + 10_000
            StartTest.runUntil { app.latestPopupWindow?.isShowing == true || System.currentTimeMillis() > until }
            if (app.latestPopupWindow?.isShowing == true) break
        }
        app.latestPopupWindow.contentView.findViewById<android.view.View>(R.id.surprise).performClick()
        StartTest.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(R.id.list)
        val i = (0 until list.adapter.count).first { (list.adapter.getItem(it) as app.menu2.MenuItem2).label == "Fiesta" }
        list.performItemClick(list.adapter.getView(i, null, list), i, 0L)
        val balloons = { runCatching { StartTest.all(landscape()!!).filterIsInstance<BalloonActor>().filter { it.isWorldVisible } }.getOrDefault(emptyList()) }
        StartTest.runUntil { !glThread.isAlive || balloons().isNotEmpty() }
        val xs = balloons().associateWith { it.worldX }
        val until = System.currentTimeMillis() + 2_000
        StartTest.runUntil { !glThread.isAlive || System.currentTimeMillis() > until }
        assertTrue("the GL thread ended", glThread.isAlive)
        assertTrue("no balloons on the stage", xs.isNotEmpty())
        // each one still up has drifted with the wind (4 m/s: to the right)
        val moved = xs.filterKeys { it.parent != null }
        assertTrue("no balloon left on the stage", moved.isNotEmpty())
        assertTrue("a balloon did not go with the wind: $moved", moved.all { (b, x) -> b.worldX > x })
    }
}

package app.controller

import android.widget.TextView
import app.egg.EggActor
import app.navigation.MainScreenStart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.ui.Tooltip
import text.TextField
import yo.activity.StartTest
import yo.lib.mp.model.YoModel

/**
 * The egg hunt (on with its switch): a tap on its badge, on the sample's landscape, points to the landscape of the first
 * missing egg, the Airport, at the landscape button; with the Airport picked its eggs (its ground's 0 and 1, its
 * beacon's 3) show, a tap on one finds it (the badge reads 15), and a tap on the badge gives the hint in an alert.
 */
class EggHuntBadgeStartTest : MainScreenStart() {
    @Test
    fun aTapGivesTheHint() {
        val main = fragment(startMainScreen())
        val badge = { StartTest.all(main.win.glView.screen).filterIsInstance<EggHuntBadge>().singleOrNull { it.isWorldVisible } }
        val text = { dob: rs.lib.mp.pixi.DisplayObject? -> dob?.let { StartTest.all(it) }?.filterIsInstance<TextField>()?.firstOrNull()?.text }
        StartTest.runUntil { runCatching { onGl(main) { badge() } != null }.getOrDefault(false) }
        tap(main, onGl(main) { badge()!! })
        val hint = { text(StartTest.all(main.win.glView.screen).filterIsInstance<Tooltip>().firstOrNull()) }
        StartTest.runUntil { runCatching { onGl(main) { hint() } != null }.getOrDefault(false) }
        assertEquals("Look for eggs in Airport landscape", onGl(main) { hint() })

        YoModel.landscapeManager.selectLandscape(checkNotNull(main.win.getWindowModel().model.locationId), "com.yowindow.airport")
        val eggs = { runCatching { StartTest.all(main.win.glView.screen.landscapeNest.landscape).filterIsInstance<EggActor>().filter { it.isWorldVisible } }.getOrDefault(emptyList()) }
        StartTest.runUntil { onGl(main) { eggs().size } == 3 }
        assertEquals(listOf(0, 1, 3), onGl(main) { eggs().map { it.getEgg().id }.sorted() })
        // the beacon's, on the screen, once the wait screen is gone
        val waiting = { runCatching { StartTest.all(main.win.glView.stage).any { it is app.waitscreen.WaitScreen && it.isWorldVisible } }.getOrDefault(true) }
        StartTest.runUntil { !onGl(main) { waiting() } }
        tap(main, onGl(main) { eggs().first { it.getEgg().id == 3 } })
        StartTest.runUntil { onGl(main) { text(badge()) } == "15" }
        assertEquals("15", onGl(main) { text(badge()) })
        // a tap on the badge there: an alert names the Airport, where the next eggs lie
        tap(main, onGl(main) { badge()!! })
        StartTest.runUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("Look for eggs in Airport landscape", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
    }
}

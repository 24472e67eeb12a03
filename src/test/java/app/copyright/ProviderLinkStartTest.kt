package app.copyright

import android.app.Activity
import android.content.Intent
import android.view.View
import app.geometry.Vec2
import app.navigation.MainScreenStart
import app.server.ServersStartTest
import app.startup.MainPreloadTask
import app.ui.control.RsButton
import app.waitscreen.WaitScreen
import app.weather.cards.MomentInspector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.ui.IconLabel
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R
import yo.host.ui.options.SettingsStartTest

/**
 * The links bar (Settings: on) names the current weather's provider: on the sample's Lisbon, whose weather has a link,
 * a tap on it opens the link's page; on a location whose weather has none (3143244) it stays plain and opens nothing.
 */
class ProviderLinkStartTest : MainScreenStart() {
    @Test
    fun theProviderOpensItsLink() {
        val activity = startMainScreen()
        val main = fragment(activity)
        main.openOptionsActivity()
        SettingsStartTest.tap(SettingsStartTest.start(activity).get(), "show_copyright_bar")
        val hud = main.win.glView.screen
        val label = { onGl(main) { StartTest.all(hud).filterIsInstance<CopyrightBar>().firstOrNull()?.let { StartTest.all(it) }?.filterIsInstance<IconLabel>()?.lastOrNull()?.takeIf { it.isWorldVisible } } }
        val linked = { onGl(main) { hud.view.momentSession.model.computeController.weather.getLinkInfo()?.url } }
        StartTest.runUntil { label() != null && linked() != null }
        tap(main, label()!!)
        val page = started()
        assertEquals(Intent.ACTION_VIEW, page?.action)
        assertEquals("https://metar.example/LPPT", page?.dataString)

        // another location, whose weather has no link: the label takes no tap
        tap(main, hud.header.actionsView)
        shadowOf(activity).receiveResult(started()!!, Activity.RESULT_OK, Intent().putExtra("locationId", "gn:3143244"))
        val weather = { onGl(main) { hud.view.momentSession.model.let { it.currentInfo?.id to it.computeController.weather.moment.hasWeather } } }
        StartTest.runUntil { weather() == ("gn:3143244" to true) && label()?.isInteractive == false }
        tap(main, label()!!)
        val end = System.currentTimeMillis() + 2000
        StartTest.runUntil { System.currentTimeMillis() > end }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}

/**
 * The tablet's HUD (TabletScreenController) shows the inspector: its provider button, on the inspector's second page (a
 * swipe turns to it), opens the Lisbon link; on 3143244, whose weather has none, it is plain and opens nothing.
 */
class ProviderLinkOnTabletStartTest : MainScreenStart() {
    @Test @Config(qualifiers = "sw600dp-w800dp-h1280dp")
    fun theInspectorsProviderOpensItsLink() {
        ServersStartTest.prepare(server)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        StartTest.runUntil { activity.findViewById<View>(R.id.main_content) != null }
        val main = fragment(activity)
        val surface = { runCatching { (main.win.getPreloadTask() as MainPreloadTask).glSurfaceView }.getOrNull() }
        StartTest.runUntil { surface() != null }
        StartTest.runGlThread(surface()!!, surface()!!.renderer, 800, 1280)
        StartTest.runUntil { main.win.isStarted() && runCatching { main.win.glView.screen }.isSuccess }
        val inspector = { StartTest.all(main.win.glView.screen).filterIsInstance<MomentInspector>().single() }
        val button = { StartTest.all(inspector()).filterIsInstance<RsButton>().single() }
        // the location's weather is in the button (interactive when it has a link), and no wait screen covers the HUD
        val ready = { id: String, linked: Boolean -> onGl(main) { runCatching { main.win.glView.screen.view.momentSession.model.let { it.currentInfo?.id == id && it.computeController.weather.moment.hasWeather } &&
            button().let { it.isWorldVisible && it.isInteractive == linked } && StartTest.all(main.win.glView.stage).none { it is WaitScreen && it.isWorldVisible } }.getOrDefault(false) } }
        // a finger across the inspector, right to left, turns it to the provider's page (its second)
        val turn = {
            if (onGl(main) { inspector().displayManager.getTopIndex() } != 1) {
                val (at, width) = onGl(main) { inspector().let { it.localToGlobal(Vec2(0f, DisplayUtil.heightOf(it) / 2)) to DisplayUtil.widthOf(it) } }
                touch(main, *(9 downTo 1).map { Vec2(at.x + width * it / 10, at.y) }.toTypedArray())
                StartTest.runUntil { onGl(main) { inspector().displayManager.let { it.getTopIndex() == 1 && !it.isDragging() } } }
            }
            val right = { d: DisplayObject -> d.localToGlobal(Vec2(DisplayUtil.widthOf(d), 0f)).x }
            assertTrue(onGl(main) { right(button()) <= right(inspector()) }) // the button is in view
        }
        StartTest.runUntil { ready("gn:2267057", true) }
        assertTrue(ready("gn:2267057", true))
        turn()
        tap(main, onGl(main) { button() })
        val page = started()
        assertEquals(Intent.ACTION_VIEW, page?.action)
        assertEquals("https://metar.example/LPPT", page?.dataString)

        main.openLocationSearch()
        shadowOf(activity).receiveResult(started()!!, Activity.RESULT_OK, Intent().putExtra("locationId", "gn:3143244"))
        StartTest.runUntil { ready("gn:3143244", false) }
        assertTrue(ready("gn:3143244", false))
        turn()
        tap(main, onGl(main) { button() })
        val end = System.currentTimeMillis() + 2000
        StartTest.runUntil { System.currentTimeMillis() > end }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }
}

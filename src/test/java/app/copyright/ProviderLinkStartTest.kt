package app.copyright

import android.app.Activity
import android.content.Intent
import app.navigation.MainScreenStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.ui.IconLabel
import yo.activity.StartTest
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

package tutorial

import app.navigation.MainScreenStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import rs.lib.mp.gl.ui.AlphaSkin
import yo.activity.StartTest
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.search.LocationPickerActivity
import yo.notification.StartInput
import yo.notification.rain.SunSandboxRunner

/**
 * The main window starts its guide chain: with no home fixed, the first home's guide highlights the header's location
 * button, and a tap on it opens the location search while the GL thread lives on.
 */
class GuideChainStartTest : MainScreenStart() {
    @Test
    fun aNewUsersStartHighlightsTheLocationButton() {
        val main = fragment(startMainScreen())
        val button = main.win.glView.screen.header.actionsView
        val highlighted = { onGl(main) { (button.skin as? AlphaSkin)?.isHighlighting() == true } }
        StartTest.runUntil(highlighted)
        assertTrue(main.win.getGuideController().currentGuide is InitialLocationGuide)
        assertTrue(highlighted())
        tap(main, button)
        assertEquals(LocationPickerActivity::class.java.name, started()?.component?.className)
        assertEquals("GL", onGl(main) { "GL" })
    }
}

/**
 * A new user's main window goes before a home is made (its fragment removed, as its activity's end removes it): its first
 * guide ends with it, and a home made afterwards wakes no guide of that window.
 */
@RunWith(SunSandboxRunner::class)
class GuideChainEndStartTest : MainScreenStart() {
    @Test
    fun theWindowsGuideEndsWithIt() {
        val main = fragment(startMainScreen())
        val chain = main.win.getGuideController()
        val button = main.win.glView.screen.header.actionsView
        StartTest.runUntil { onGl(main) { (button.skin as? AlphaSkin)?.isHighlighting() == true } }
        assertTrue(chain.currentGuide is InitialLocationGuide)
        main.parentFragmentManager.beginTransaction().remove(main).commitNow()
        assertNull(chain.currentGuide)
        StartInput.location("""{"id":"gn:2267057","name":"Lisbon","path":"2264397/2267056/2267057","latitude":"38.72","longitude":"-9.13","e_time_zone":"0:00"}""")
        YoModel.locationManager.changeFixedHomeId("gn:2267057")
        YoModel.locationManager.dispatch()
        val end = System.currentTimeMillis() + 3000
        StartTest.runUntil { System.currentTimeMillis() > end }
        assertNull(chain.currentGuide)
    }
}

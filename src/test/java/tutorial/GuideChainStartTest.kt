package tutorial

import app.navigation.MainScreenStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import rs.lib.mp.gl.ui.AlphaSkin
import yo.activity.StartTest
import yo.location.ui.mp.search.LocationPickerActivity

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

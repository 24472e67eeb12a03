package yo.lib.mp.window.edit

import app.navigation.MainFragment
import app.navigation.MainScreenStart
import importer.ImportStartTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import yo.activity.StartTest

/** The horizon page opens on the shown photo landscape: its thumb sits on the level line, and the GL thread lives on. */
class HorizonPageStartTest : MainScreenStart() {
    @Test
    fun thePageOpens() {
        val main = photoScreen()
        val page = open(main)
        assertTrue(thumb(main)!!.first > 0f)
        assertEquals("GL", onGl(main) { "GL" })
        assertTrue(page.isGlRunning)
    }

    companion object {
        /** The main screen on an imported photo, a landscape of the user's own, which the editor saves into its folder. */
        fun photoScreen(): MainFragment {
            val activity = startMainScreen()
            val main = fragment(activity)
            ImportStartTest.import(activity, main, ImportStartTest.png(RuntimeEnvironment.getApplication().cacheDir, "hill.png"))
            return main
        }

        /** The thumb's place: it is stacked right after the page's message label. */
        fun thumb(main: MainFragment): Pair<Float, Float>? = onGl(main) {
            val screen = main.win.glView.screen
            screen.children.getOrNull(screen.children.indexOfFirst { it.name == "message-label" } + 1)?.let { it.x to it.y }
        }

        fun open(main: MainFragment): HorizonPage {
            val editor = main.win.editLandscapeController
            editor.editPage(editor.horizonPage) { _, _ -> }
            StartTest.runUntil { editor.horizonPage.isGlRunning && thumb(main) != null }
            return editor.horizonPage
        }
    }
}

/** The horizon page opened again after its level was dragged to the top places its fresh thumb on the level line. */
class HorizonPageReopenStartTest : MainScreenStart() {
    @Test
    fun aSecondOpeningPlacesTheThumb() {
        val main = HorizonPageStartTest.photoScreen()
        val editor = main.win.editLandscapeController
        val page = HorizonPageStartTest.open(main)
        // a drag to the top of the landscape sets the level there
        onGl(main) { page.value = 0 }
        editor.onBackAction()
        StartTest.runUntil { !editor.isOpen() && !page.isGlRunning }
        HorizonPageStartTest.open(main)
        assertTrue(HorizonPageStartTest.thumb(main)!!.first > 0f)
    }
}

/*
 * Base for edit-window pages that draw on the GL landscape screen. Start and finish from the page
 * lifecycle are posted to the GL thread, where isGlRunning is set or cleared before the subclass
 * hooks doGlStart or doGlFinish run. The layout entry points check that they run on the GL thread
 * before delegating to doLayout. The screen, landscape, nest and glass accessors read through host
 * on every access, so they need an attached host window.
 */
package yo.lib.mp.window.edit

import app.devtools.LandscapeHud

import app.landscape4.LandscapeView2
import app.landscape4.LandscapeView3

import rs.lib.mp.pixi.ColorRectangle

abstract class GlPage(
    val title: String
) : Page() {
    var isGlRunning: Boolean = false

    val screen: LandscapeHud
        get() = host.window.glView.screen

    protected val landscape: LandscapeView2
        get() = screen.landscape

    protected val landscapeNest: LandscapeView3
        get() = screen.landscapeNest

    val glass: ColorRectangle
        get() = screen.glassPanel

    /**
     * Runs in GL thread
     */
    protected open fun doLayout() {}

    protected open fun doGlStart() {}

    protected open fun doGlFinish() {}

    fun layout() {
        glThreadController.checkThread()
        doLayout()
    }

    /**
     * Simply delegates to layout, so each screen relayout reruns the page's doLayout.
     */
    fun onAfterScreenLayout() {
        glThreadController.checkThread()
        layout()
    }

    override fun doStart() {
        glThreadController.post { glStart() }
    }

    private fun glStart() {
        isGlRunning = true
        doGlStart()
    }

    override fun doFinish() {
        glThreadController.post { glFinish() }
    }

    private fun glFinish() {
        isGlRunning = false
        doGlFinish()
    }
}

package app.render

import app.devtools.LandscapeHud
import app.render2.GlRenderer as AndroidPixiRenderer
import app.startup.AndroidWindow
import app.surface.SurfaceView
import app.task2.PreloadTask
import rs.lib.mp.pixi.PointerEvent as RsMotionEvent
import rs.lib.mp.pixi.Stage2
import theme.attributes.HostView

/**
 * Bridges touch input from the surface view into the host view and disposes the surface with it.
 */
class PixiTask(awin: AndroidWindow, val glSurfaceView: SurfaceView, clientItem: String) : HostView(awin, clientItem) {

    init {
        val listener = this::onTouch
        glSurfaceView.onTouch.add(listener)
    }

    private fun onTouch(e: RsMotionEvent) {
        this.dispatchEvent(e)
    }

    override val stageRoot: Stage2
        get() = getRenderer()

    fun getRenderer(): Stage2 {
        return glSurfaceView.renderer
    }

    val androidRenderer: AndroidPixiRenderer
        get() {
            return this.getRenderer() as AndroidPixiRenderer
        }

    val hud: LandscapeHud
        get(): LandscapeHud {
            return this.screen
        }

    override fun onPreloadTask(preloadTask: PreloadTask) {}

    override fun onDetach() {
        // The controller is released only while the renderer is active, before the surface itself
        // is disposed.
        if (this.androidRenderer.isActive) {
            this.getController().release()
        }
        val surfaceView = this.glSurfaceView
        // Uses a fresh bound reference, which relies on equality of bound method references to
        // remove the listener added in init.
        val listener = this::onTouch
        surfaceView.onTouch.remove(listener)
        this.glSurfaceView.dispose()
    }
}

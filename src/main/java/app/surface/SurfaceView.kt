package app.surface

import app.startup.AndroidWindow
import yo.lib.gl.AppGlSurface

/**
 * The main window's GL surface: MainPreloadTask creates it in the window's container and waits for
 * its onSurfaceCreated; PixiTask hosts the window's view on it.
 */
class SurfaceView(window: AndroidWindow) : AppGlSurface(window.context) {
    override fun doGlSurfaceCreated() {
        // The preload task listens to onSurfaceCreated; nothing more is set up here.
    }
}

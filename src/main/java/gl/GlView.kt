package gl

import android.content.Context
import android.opengl.GLSurfaceView
import app.render2.GlRenderer
import rs.core.event.SignalListener
import yo.lib.gl.AppGlSurface

/**
 * The sky eraser preview's GL view: a GL surface whose renderer draws a landscape stage over the photo. The callbacks
 * in [onSurfaceCreated] run (on the GL thread) once the surface, its GL thread and its stage exist.
 */
class GlView(context: Context) : GLSurfaceView(context) {
    val renderer = Renderer(this)
    val onSurfaceCreated = ArrayList<() -> Unit>()
    private val surfaceListener = SignalListener { onSurfaceCreated.toList().forEach { it() } }

    init {
        setEGLContextClientVersion(2)
        renderer.onSurfaceCreated.add(surfaceListener)
        setRenderer(renderer)
        renderMode = RENDERMODE_CONTINUOUSLY
    }

    fun release() {
        renderer.onSurfaceCreated.remove(surfaceListener)
        renderer.dispose()
    }

    class Renderer(view: GLSurfaceView) : GlRenderer("preview", view, AppGlSurface.StageFactory()) {
        /** The GL thread runs: the surface was made and its thread controller is not yet quit. */
        fun isGlThreadAlive(): Boolean = isActive && !threadController.isDisposed()
    }
}

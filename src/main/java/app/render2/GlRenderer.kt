/*
 * Connects a GLSurfaceView's renderer callbacks to the stage renderer base class, running on the
 * GL thread. onSurfaceCreated comes first after each context creation: it builds a new batch
 * renderer, stores the GL and EGL context, and creates the thread controller and stage only while
 * dirty is false. The next onSurfaceChanged does full setup, while later ones only resize.
 * onDrawFrame calls updateFrame. dispose undoes this work, guarded by isActive and dirty.
 */
package app.render2

import android.opengl.EGL14
import android.opengl.GLSurfaceView
import app.gl.EglContextWrapper
import glthread.GlThreadController
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import rs.core.log
import rs.lib.mp.pixi.BatchRenderer
import rs.lib.mp.pixi.MpTextureManager
import rs.lib.mp.pixi.Stage2 as PixiRenderer
import rs.lib.mp.pixi.Stage
import report.ErrorReporter

open class GlRenderer(
    name: String,
    private val glSurfaceView: GLSurfaceView,
    private val stageBuilder: Stage.StageFactory
) : PixiRenderer(name), GLSurfaceView.Renderer {
    @JvmField
    var gl: GL10? = null
    /**
     * Set true by every onSurfaceCreated, so the first size change after a new context reruns full
     * setup instead of only resizing.
     */
    private var firstSurface = true

    /**
     * Disposes the batch built in onSurfaceCreated and puts a fresh one in its place.
     * checkGlThread guards the call, since GL objects must be handled on the GL thread.
     */
    private fun initStage() {
        checkGlThread("GlRenderer.initStage")
        renderBatch.dispose()
        renderBatch = BatchRenderer(this)
    }

    /** GL work may be posted: the surface was created, with the GL thread and the stage. */
    val isPreloadAllowed get() = dirty
    val isLocationAllowed get() = dirty
    fun isStarted() = dirty
    fun isRunning() = isActive

    /**
     * Renderable only while the view draws on request rather than continuously.
     */
    override val isRenderable: Boolean get() {
        return glSurfaceView.renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY
    }

    override fun initialize() {
        glSurfaceView.requestRender()
    }

    override fun dispose() {
        if (disposed) return
        super.dispose()

        if (isActive) {
            stage.dispose()
            // The batch must have no pending work at teardown. Otherwise the exception skips the
            // rest of dispose, including the texture and controller cleanup.
            if (renderBatch.isDirty) {
                throw IllegalStateException("Check failed.")
            } else {
                log("before renderBatch.dispose()")
            }
            renderBatch.dispose()
        }
        textureManager.clear()

        // The thread controller exists only after the first onSurfaceCreated, so without a surface
        // there is nothing more to release.
        if (!dirty) {
            return
        }

        threadController.dispose()
        dirty = false
    }

    override fun createTextureManager(): MpTextureManager {
        return TextureManager(this)
    }

    override fun onDrawFrame(gl: GL10?) {
        updateFrame()
    }

    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        log("onSurfaceChanged()")

        if (firstSurface) {
            firstSurface = false

            textureManager.invalidateTextures()
            // Textures are invalidated before listeners hear of setup, so they do not use objects
            // from a lost context.
            onSurfaceSetupStart.dispatch()

            initStage()

            resizeViewport(width, height)

            onSurfaceSetupFinish.dispatch()
        } else {
            resizeViewport(width, height)
        }
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        log("AndroidPixiRenderer.onSurfaceCreated()")
        renderBatch = BatchRenderer(this)

        // A second creation while a GL is stored means the earlier context was lost. This is
        // reported, and setup goes on with the new one.
        if (this.gl != null) {
            ErrorReporter.report(IllegalStateException("glContext lost"))
        }
        this.gl = gl
        firstSurface = true
        frameLimiter = EglContextWrapper(EGL14.eglGetCurrentContext())

        // dirty stays true across context re-creation, so the controller and stage are made once
        // while the batch is rebuilt each time.
        if (!dirty) {
            threadController = GlThreadController(this.glSurfaceView)
            log("GL threadController created, value=${threadController}, currentThreadName=${Thread.currentThread().name}")
            dirty = true
            stage = stageBuilder.create(this)
        }

        isActive = true

        resetGlState()
        onSurfaceCreated.dispatch()
    }
}

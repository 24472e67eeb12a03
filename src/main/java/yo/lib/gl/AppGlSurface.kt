/*
 * Hosts the app's OpenGL scene in a GLSurfaceView driven by a GlRenderer and its Stage. Touch
 * input is copied on the UI thread and replayed on the GL thread through queueEvent, together with
 * scroll and pinch events built from two gesture detectors. Pausing is split in two steps when
 * Logger.SKIP_SUPER_PAUSE is set: onPause only marks the view paused. The real GLSurfaceView pause
 * happens once the renderer signals a skipped frame. An EGL context factory asks for OpenGL ES 3
 * and falls back to 2, and subclasses hook in through doGlSurfaceCreated, doTouchEvent and
 * doDispose.
 */
package yo.lib.gl

import android.content.Context
import android.opengl.EGL14
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.core.view.GestureDetectorCompat
import glview.BaseGlSurfaceView
import app.input.AndroidMotionEvent
import app.dpi.LandscapeStage
import logging.Logger
import app.render2.GlRenderer
import thread.AbstractGLThreadController
import app.util.Clock
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import rs.core.MpLogger
import rs.core.p
import rs.core.severe
import rs.core.event.EventDispatcher
import rs.core.event.StatusEvent
import rs.core.event.SignalListener
import rs.lib.mp.pixi.GlSurfaceEvent
import rs.lib.mp.pixi.PointerEvent
import rs.lib.mp.pixi.SourceStatus
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.Stage2

abstract class AppGlSurface(context: Context) : BaseGlSurfaceView(context) {
    @JvmField
    val renderer: GlRenderer
    @JvmField
    val onTouch = EventDispatcher<AndroidMotionEvent>()
    var isPaused = false
        private set
    /**
     * True once the base GLSurfaceView has really been paused by internalPause() or onPause();
     * onResume() uses it to resume the base view only when it was actually paused.
     */
    private var isSuperPause = false
    @JvmField
    var isSurfaceCreated = false
    private var simpleGestureDetector: GestureDetectorCompat
    private var scaleGestureDetector: ScaleGestureDetector
    /**
     * The most recent touch copy, set before the gesture detectors run so their callbacks can
     * attach it to the events they build.
     */
    private var currentGlEvent: PointerEvent? = null
    private val onGlSurfaceCreatedHandler: SignalListener
    private val onPausedRender: SignalListener
    @JvmField
    val onSurfaceCreated = EventDispatcher<StatusEvent>()

    protected open fun doDispose() {}
    protected abstract fun doGlSurfaceCreated()
    protected open fun doTouchEvent(e: MotionEvent?): Boolean {
        return true
    }

    fun onAppActivityResume() {
        p("AppGlSurface.onAppActivityResume()")
    }

    protected val stage: Stage
        get() = renderer.stage

    val threadController: AbstractGLThreadController
        get() = renderer.threadController as AbstractGLThreadController

    /**
     * Runs when the renderer signals that the surface was created; the flag is set first so
     * subclasses and listeners already see it as true.
     */
    private fun handleSurfaceCreated() {
        isSurfaceCreated = true
        doGlSurfaceCreated()
        onSurfaceCreated.dispatch(StatusEvent("created"))
    }

    private fun handlePause() {
        // Runs on each skipped frame; the real pause is posted to the Clock thread rather than
        // done inside the signal.
        Clock.threadController().post { internalPause() }
    }

    private fun internalPause() {
        // Both guards make this a no-op unless the view is still logically paused and the base
        // pause has not happened yet; repeated skipped frames therefore pause the base view only
        // once.
        if (!isPaused) return
        if (isSuperPause) return
        isSuperPause = true
        super.onPause()
    }

    override fun onPause() {
        isPaused = true
        if (Logger.SKIP_SUPER_PAUSE) return
        super.onPause()
    }

    override fun onResume() {
        if (isPaused) {
            isPaused = false
        }
        // With SKIP_SUPER_PAUSE on and the base view never really paused, super.onResume() is
        // skipped, keeping base pause and resume calls paired.
        if (Logger.SKIP_SUPER_PAUSE && !isSuperPause) return
        super.onResume()
        isSuperPause = false
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        Clock.threadController().poll()
        val endTimeMs = System.currentTimeMillis()
        // The copy is needed because the system may reuse the original event after this method
        // returns; the copy is recycled on the GL thread once the stage has seen it.
        val nativeEvent = MotionEvent.obtain(e)
        val glEvent = AndroidMotionEvent(nativeEvent, endTimeMs)
        currentGlEvent = glEvent
        queueEvent(Runnable {
            if (renderer.isStarted()) {
                stage.dispatchRsEvent(glEvent, endTimeMs)
            }
            (glEvent.nativeEvent as MotionEvent).recycle()
        })
        simpleGestureDetector.onTouchEvent(e)
        scaleGestureDetector.onTouchEvent(e)
        val isConsumed = doTouchEvent(e)
        // The listener event uses Clock.now(), a different clock from the wall-clock time sent to
        // the stage.
        val dispatchTimeMs = Clock.now()
        onTouch.dispatch(AndroidMotionEvent(e, dispatchTimeMs))
        return isConsumed
    }

    fun dispose() {
        // The thread controller is disposed only when a surface was created.
        if (isSurfaceCreated) {
            renderer.threadController.dispose(true)
        }
        doDispose()
        // Listeners are detached before renderer.dispose(), so a late skip-frame or surface signal
        // cannot reach this view during teardown.
        renderer.onSkipFrame.remove(onPausedRender)
        renderer.onSurfaceCreated.remove(onGlSurfaceCreatedHandler)
        renderer.dispose()
    }

    class StageFactory : Stage.StageFactory {
        override fun create(renderer: Stage2): Stage {
            return LandscapeStage(renderer)
        }
    }

    private class EglContextFactory(private val renderer: Stage2) : GLSurfaceView.EGLContextFactory {
        override fun createContext(egl: EGL10, display: EGLDisplay, eglConfig: EGLConfig): EGLContext {
            val contextVersion = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE)
            var context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, contextVersion)
            // fall back to an OpenGL ES 2 context when version 3 is unavailable
            if (egl.eglGetError() != EGL14.EGL_SUCCESS) {
                val contextVersion2 = intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
                context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, contextVersion2)
            }

            return context!!
        }

        override fun destroyContext(egl: EGL10, display: EGLDisplay?, context: EGLContext?) {
            // The frame limiter is dropped before its context is destroyed.
            renderer.frameLimiter = null
            egl.eglDestroyContext(display, context)
        }
    }

    init {
        renderer = GlRenderer("app", this, StageFactory())
        simpleGestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                val time = System.currentTimeMillis()
                // e2 is copied so it can be used on the GL thread after this callback returns; the
                // copy is recycled after dispatch, while e1 is not used here.
                val nativeEvent = MotionEvent.obtain(e2)
                val glEvent = GlSurfaceEvent(
                    currentGlEvent ?: throw IllegalStateException("Required value was null."),
                    AndroidMotionEvent(nativeEvent!!, time),
                    distanceX,
                    distanceY,
                    0
                )
                queueEvent(Runnable {
                    stage.dispatchGlSurfaceEvent(glEvent)
                    nativeEvent.recycle()
                })
                return true
            }
        })
        scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // The last argument marks the gesture phase: 1 on begin, 0 while scaling and 2 on
                // end.
                val scaleEvent = SourceStatus(
                    currentGlEvent ?: throw IllegalStateException("Required value was null."),
                    detector.getFocusX(),
                    detector.getFocusY(),
                    detector.getScaleFactor(),
                    0
                )
                queueEvent(Runnable { stage.dispatchGlContextEvent(scaleEvent) })
                return true
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                val scaleEvent = SourceStatus(
                    currentGlEvent ?: throw IllegalStateException("Required value was null."),
                    detector.getFocusX(),
                    detector.getFocusY(),
                    detector.getScaleFactor(),
                    1
                )
                queueEvent(Runnable { stage.dispatchGlContextEvent(scaleEvent) })
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                val scaleEvent = SourceStatus(
                    currentGlEvent ?: throw IllegalStateException("Required value was null."),
                    detector.getFocusX(),
                    detector.getFocusY(),
                    detector.getScaleFactor(),
                    2
                )
                queueEvent(Runnable { stage.dispatchGlContextEvent(scaleEvent) })
            }
        })
        onGlSurfaceCreatedHandler = SignalListener { handleSurfaceCreated() }
        onPausedRender = SignalListener { handlePause() }
        // Must come before the config chooser and setRenderer: GLSurfaceView's size-based chooser
        // reads this version, and both setters throw once a renderer is set.
        setEGLContextClientVersion(2)
        setEGLContextFactory(EglContextFactory(renderer))
        renderer.onSkipFrame.add(onPausedRender)
        renderer.onSurfaceCreated.add(onGlSurfaceCreatedHandler)
        try {
            // Model-specific buffer sizes as red, green, blue, alpha, depth and stencil bits.
            // "Impress Cube" gets 16 depth bits and 1 stencil bit, "TB-X605" models get 16 and 8,
            // and all others get no depth buffer and 1 stencil bit.
            if (Build.MODEL == "Impress Cube") {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 1)
            } else if (Build.MODEL.contains("TB-X605")) {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 8)
            } else {
                super.setEGLConfigChooser(8, 8, 8, 8, 0, 1)
            }
        } catch (e: Exception) {
            severe(e)
        }
        setRenderer(renderer)
        setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY)
        if (Logger.PRESERVE_CONTEXT_ON_PAUSE) setPreserveEGLContextOnPause(true)
        if (!MpLogger.rd) {
            // Disables the detector's double-tap-and-drag scaling unless MpLogger.rd is set.
            scaleGestureDetector.setQuickScaleEnabled(false)
        }
    }
}

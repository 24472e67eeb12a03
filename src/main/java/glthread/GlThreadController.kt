package glthread

import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import rs.core.event.EventDispatcher
import rs.core.thread.ThreadManager
import thread.AbstractGLThreadController

/**
 * The GL view's render thread: made there (by the renderer, when its surface is created), it runs
 * work through the view's event queue, which the render thread drains between frames. Delayed work
 * waits on the main looper and is then queued. Its frame event fires once a frame that the renderer
 * draws (Stage2.updateFrame), with the frame's length: the animators tick on it.
 */
class GlThreadController(private val view: GLSurfaceView) : AbstractGLThreadController() {
    private val delayHandler = Handler(Looper.getMainLooper())
    private val frameEvent = EventDispatcher<Any>()

    override fun getFrameEvent(): EventDispatcher<Any> = frameEvent

    init {
        ThreadManager.register(this, thread)
    }

    override fun post(lambda: () -> Unit) {
        if (isCurrentThread) lambda() else enqueue(lambda)
    }

    override fun enqueue(lambda: () -> Unit) {
        if (isDisposed) return
        view.queueEvent { if (!isDisposed) lambda() }
    }

    override fun postDelayed(lambda: () -> Unit, delayMillis: Long) {
        if (delayMillis <= 0) return enqueue(lambda)
        delayHandler.postAtTime({ enqueue(lambda) }, lambda, SystemClock.uptimeMillis() + delayMillis)
    }

    override fun removeCallbacks(lambda: () -> Unit) {
        delayHandler.removeCallbacksAndMessages(lambda)
    }

    override fun dispose() {
        dispose(true)
        delayHandler.removeCallbacksAndMessages(null)
        ThreadManager.unregister(thread)
    }
}

package rs.core.thread

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import java.util.concurrent.CountDownLatch

/**
 * A thread controller over an Android Looper: the main thread's, or the looper of a worker
 * thread that it owns. Like every AbstractAndroidThreadController it is created on the thread it
 * guards, and it registers itself with ThreadManager for that thread.
 */
class LooperThreadController private constructor(
    val looper: Looper,
    private val ownsLooper: Boolean,
    isRegistered: Boolean = true
) : AbstractAndroidThreadController() {
    private val handler = Handler(looper)

    init {
        if (isRegistered) ThreadManager.register(this, thread)
    }

    override fun post(lambda: () -> Unit) {
        if (isCurrentThread) {
            lambda()
        } else {
            enqueue(lambda)
        }
    }

    override fun enqueue(lambda: () -> Unit) {
        postDelayed(lambda, 0)
    }

    /**
     * The lambda is the message's token, so removeCallbacks finds every queued copy of it.
     */
    override fun postDelayed(lambda: () -> Unit, delayMillis: Long) {
        if (isDisposed) return
        val message = Message.obtain(handler) { lambda() }
        message.obj = lambda
        handler.sendMessageAtTime(message, SystemClock.uptimeMillis() + delayMillis)
    }

    override fun removeCallbacks(lambda: () -> Unit) {
        handler.removeCallbacksAndMessages(lambda)
    }

    /**
     * Drops every queued callback; a worker's looper thread then ends.
     */
    override fun dispose() {
        dispose(true)
        handler.removeCallbacksAndMessages(null)
        ThreadManager.unregister(thread)
        if (ownsLooper) {
            looper.quitSafely()
        }
    }

    companion object {
        /**
         * The controller of the main thread; called on the main thread.
         */
        @JvmStatic
        fun createMain(): LooperThreadController {
            check(Looper.myLooper() == Looper.getMainLooper()) { "not the main thread" }
            return LooperThreadController(Looper.getMainLooper(), false)
        }

        /**
         * Starts a worker thread with its own looper and returns its controller, which is created
         * on that thread; an unregistered one is not the thread's controller for ThreadManager.
         */
        @JvmStatic
        @JvmOverloads
        fun startWorker(name: String, isRegistered: Boolean = true): LooperThreadController {
            val thread = HandlerThread(name)
            thread.start()
            val latch = CountDownLatch(1)
            var controller: LooperThreadController? = null
            Handler(thread.looper).post {
                controller = LooperThreadController(thread.looper, true, isRegistered)
                latch.countDown()
            }
            latch.await()
            return checkNotNull(controller)
        }
    }
}

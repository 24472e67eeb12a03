package rs.core.thread

import android.os.Looper

/**
 * Knows the thread controller of each thread that has one.
 */
object ThreadManager {
    private val controllers = HashMap<Thread, ThreadController>()

    @JvmStatic
    fun register(controller: ThreadController, thread: Thread) {
        synchronized(controllers) {
            controllers[thread] = controller
        }
    }

    @JvmStatic
    fun unregister(thread: Thread) {
        synchronized(controllers) {
            controllers.remove(thread)
        }
    }

    /**
     * The controller of the calling thread, or null when it has none; the main thread's is made
     * on first use.
     */
    @JvmStatic
    fun getThreadController(): ThreadController? {
        synchronized(controllers) {
            controllers[Thread.currentThread()]?.let { return it }
        }
        return if (Looper.myLooper() == Looper.getMainLooper()) getMainThread() else null
    }

    /**
     * The main thread's controller. The first call has to come from the main thread, which
     * creates it.
     */
    @JvmStatic
    fun getMainThread(): ThreadController {
        synchronized(controllers) {
            controllers[Looper.getMainLooper().thread]?.let { return it }
        }
        return LooperThreadController.createMain()
    }
}

package app.util

import rs.core.thread.LooperThreadController
import rs.core.thread.ThreadController
import rs.core.thread.ThreadManager
import java.util.Locale

/**
 * The app's time and threads: the current time, the thread controller of the calling thread and
 * that of the main thread.
 */
object Clock {
    /** Set by tests that run the main thread's work in place. */
    @JvmField
    var isTestMode = false

    /** Milliseconds since the epoch. */
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    /** The calling thread's controller; a thread without one gets the main thread's. */
    @JvmStatic
    fun threadController(): ThreadController = ThreadManager.getThreadController() ?: mainThread()

    @JvmStatic
    fun mainThread(): ThreadController = ThreadManager.getMainThread()

    /** The app's own thread, the main one, as the code names it without a call (`Clock.threadController`). */
    val threadController: ThreadController
        get() = mainThread()

    @JvmStatic
    fun currentThreadName(): String = Thread.currentThread().name

    /**
     * The app's background worker, where a task's blocking work runs (ReloadTask). It is no thread's
     * registered controller, so the thread controller there ([threadController]) stays the main
     * thread's, where that work posts what it found.
     */
    @JvmStatic
    val background: ThreadController by lazy { LooperThreadController.startWorker("Clock background", false) }

    /** Starts a new worker thread and returns its controller. */
    @JvmStatic
    fun createThreadController(): ThreadController = LooperThreadController.startWorker("Clock worker")

    /** Formats a number with a printf pattern, always with a dot for decimals. */
    @JvmStatic
    fun format(value: Number, pattern: String): String = String.format(Locale.US, pattern, value)
}

package rs.core.thread

import dispatch.Dispatcher
import java.util.concurrent.CountDownLatch
import app.util.Clock
import report.ErrorReporter
import rs.core.MpLogger
import rs.core.severe

/**
 * Checks the current thread and provides the main and background dispatchers.
 */
abstract class AbstractAndroidThreadController : ThreadController {
    /**
     * Captured on whichever thread constructs the controller, so the instance must be created on
     * the thread it is meant to guard.
     */
    val thread: Thread = Thread.currentThread()
    private var disposed = false
    private val defaultDispatcher by lazy { ThreadDispatcher(this) }
    private val defaultBackgroundDispatcher by lazy { ThreadDispatcher(Clock.createThreadController()) }

    /**
     * Checks that the current thread is the controller's thread. Otherwise reports it,
     * and throws unless MpLogger.rd is set.
     */
    override fun assertCurrentThread() {
		// Once disposed, every thread counts as current, so this check never fails after dispose.
		var current = isCurrentThread()
        if (current) return
        severe("Unexpected thread")
        var errorReporter = ErrorReporter
        errorReporter.put("thread", thread.toString())
        errorReporter.put("currentThread", Thread.currentThread().toString())
		var currentController = Clock.threadController()
        // Assumes the controller from Clock is an AbstractAndroidThreadController; any other type
        // makes this cast throw ClassCastException.
        errorReporter.put("mainThread", (currentController as AbstractAndroidThreadController).thread.toString())
		var rd = MpLogger.rd
        // With rd set the mismatch is only reported and execution continues on the wrong thread;
        // otherwise it throws.
        if (rd) {
            errorReporter.reportMessage("Unexpected thread")
        } else {
            throw IllegalThreadStateException("Unexpected thread")
        }
    }

    /**
     * Returns the main dispatcher, created on first use.
     */
    override fun getDispatcher(): Dispatcher {
        return defaultDispatcher
    }

    override fun getQueue(): ThreadDispatcher = defaultDispatcher

    /**
     * Synchronized with isDisposed so a flag set on one thread is seen by checks on another.
     * Called on another thread, the flag is set on the controller's own thread once the work running
     * there has ended, so what is disposed next is no longer in use there (the GL thread's loads).
     */
    override fun dispose(force: Boolean) {
        if (!isCurrentThread() && thread.isAlive) {
            val done = CountDownLatch(1)
            enqueue { dispose(force); done.countDown() }
            return done.await()
        }
        synchronized(this) { disposed = true }
    }

    /**
     * True when disposed or when called on the controller's thread.
     */
    override fun isCurrentThread(): Boolean {
		var darp = isDisposed()
		var thread = thread
		var currentThread = Thread.currentThread()
		// Disposal is checked first, so a disposed controller answers true regardless of thread.
		return darp || thread == currentThread
    }

    @Synchronized
    override fun isDisposed(): Boolean {
        return disposed
    }

    /**
     * Returns the dispatcher for background work, created on first use.
     */
    override fun getBackgroundDispatcher(): Dispatcher {
        return defaultBackgroundDispatcher
    }

    override fun toString(): String {
        return "thread=${thread}, this=${super.toString()}"
    }
}

package rs.core.thread

import dispatch.Dispatcher

/**
 * Work queued for a controller's thread, run in order on its next pass or at once by flush();
 * clear() drops what has not run yet.
 */
class ThreadDispatcher(private val controller: ThreadController) : Dispatcher {
    private val pending = ArrayList<() -> Unit>()

    fun add(lambda: () -> Unit) {
        synchronized(pending) {
            pending.add(lambda)
        }
        controller.enqueue { flush() }
    }

    fun clear() {
        synchronized(pending) {
            pending.clear()
        }
    }

    /**
     * Runs what is queued now; work that this adds waits for the next pass.
     */
    fun flush() {
        controller.assertThread()
        val work = synchronized(pending) {
            val copy = ArrayList(pending)
            pending.clear()
            copy
        }
        for (lambda in work) {
            lambda()
        }
    }
}

typealias ThreadQueue = ThreadDispatcher

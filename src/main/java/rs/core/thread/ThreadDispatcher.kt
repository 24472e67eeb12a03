package rs.core.thread

import dispatch.Dispatcher

/**
 * Work queued for a controller's thread, run in order on its next pass; clear() drops what has
 * not run yet.
 */
class ThreadDispatcher(private val controller: ThreadController) : Dispatcher {
    private val pending = ArrayList<() -> Unit>()

    fun post(lambda: () -> Unit) {
        synchronized(pending) {
            pending.add(lambda)
        }
        controller.enqueue { runPending() }
    }

    fun clear() {
        synchronized(pending) {
            pending.clear()
        }
    }

    private fun runPending() {
        while (true) {
            val lambda = synchronized(pending) {
                if (pending.isEmpty()) return
                pending.removeAt(0)
            }
            lambda()
        }
    }
}

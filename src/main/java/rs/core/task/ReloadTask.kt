package rs.core.task

import rs.core.RsError
import rs.core.thread.ThreadController

/**
 * Runs doRun() on the given thread controller, then finishes on the task's own thread; a retry
 * runs it again. doRun() may end the task itself with errorFinish(), or, with autoFinish off,
 * with done(), from either thread.
 */
abstract class ReloadTask(private val runController: ThreadController) : Task2() {
    private var isAutoFinish = true

    fun setAutoFinish(value: Boolean) {
        isAutoFinish = value
    }

    protected abstract fun doRun()

    override fun doStart() {
        runController.post {
            doRun()
            threadController.post {
                if (isRunning && isAutoFinish) done()
            }
        }
    }

    override fun doRetry(isFromError: Boolean) {
        doStart()
    }

    override fun done() {
        if (threadController.isCurrentThread) {
            super.done()
        } else {
            threadController.post { if (isRunning) super.done() }
        }
    }

    override fun errorFinish(error: RsError) {
        if (threadController.isCurrentThread) {
            super.errorFinish(error)
        } else {
            threadController.post { if (isRunning) super.errorFinish(error) }
        }
    }
}

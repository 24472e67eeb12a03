package rs.core.task

import rs.core.thread.ThreadController

/**
 * The ReloadTask that the Java callers subclass.
 */
abstract class RunnableTask(threadController: ThreadController) : ReloadTask(threadController)

/**
 * Runs the work on the thread controller, then finishes.
 */
class DelegateTask(threadController: ThreadController, private val work: Runnable) : ReloadTask(threadController) {
    override fun doRun() {
        work.run()
    }
}

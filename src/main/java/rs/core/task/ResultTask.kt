package rs.core.task

import app.util.Clock
import rs.core.thread.ThreadController

/**
 * Runs doRun() on the worker thread that result tasks share, where doRun() leaves the result,
 * and finishes on the thread that created the task, where its listeners read the result.
 */
abstract class ResultTask<T> : ReloadTask(worker) {
    abstract var result: T

    companion object {
        /**
         * Started at first use.
         */
        val worker: ThreadController by lazy { Clock.createThreadController() }
    }
}

/**
 * A result task whose result a caller reads without knowing its type.
 */
typealias ValueTask = ResultTask<*>

/**
 * Runs doRun() on the worker of the result tasks, like a ResultTask, and leaves a list behind.
 */
abstract class ListTask : ReloadTask(ResultTask.worker) {
    abstract val results: List<Any?>
}

package rs.core.task

/**
 * Lets a screen wait for a task: it is ready once the task has finished (or when there is none),
 * and runWhenReady starts the task if needed and runs the work when it finishes.
 */
class TaskAsyncAccess(val task: Task2?) {
    fun isReady(): Boolean = task == null || task.isFinished

    fun runWhenReady(work: Runnable) {
        val task = task
        if (task == null || task.isFinished) {
            work.run()
            return
        }
        task.onFinishSignal.once { work.run() }
        if (!task.isStarted) task.start()
    }
}

typealias AsyncAccess = TaskAsyncAccess

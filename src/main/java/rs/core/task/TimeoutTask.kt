package rs.core.task

/**
 * Waits for its target at most timeoutMs: then it finishes, while the target goes on.
 */
class TimeoutTask(private val timeoutMs: Long, task: Task2) : TaskWrapper(task) {
    private val onTimeout: () -> Unit = {
        if (isRunning) done()
    }

    override fun doStart() {
        super.doStart()
        if (isRunning) {
            threadController.postDelayed(onTimeout, timeoutMs)
        }
    }

    override fun doFinish(e: TaskResult) {
        threadController.removeCallbacks(onTimeout)
    }
}

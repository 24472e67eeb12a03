package rs.core.task

/**
 * Waits delayMs, then finishes, or with a target, starts it and finishes as it does.
 */
class DelayTask @JvmOverloads constructor(private val delayMs: Long, task: Task2? = null) : TaskWrapper(task) {
    private val onDelay: () -> Unit = {
        if (isRunning) super.doStart()
    }

    override fun doStart() {
        threadController.postDelayed(onDelay, delayMs)
    }

    override fun doFinish(e: TaskResult) {
        threadController.removeCallbacks(onDelay)
    }
}

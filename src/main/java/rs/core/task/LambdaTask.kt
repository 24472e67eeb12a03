package rs.core.task

/**
 * Runs the lambda when started and finishes.
 */
class LambdaTask(private val lambda: () -> Unit) : Task2() {
    override fun doStart() {
        lambda()
        if (isRunning) done()
    }
}

typealias CallbackTask = LambdaTask

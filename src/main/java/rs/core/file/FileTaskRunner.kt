package rs.core.file

import rs.core.task.Task2

/**
 * Starts file tasks, each on its own thread controller.
 */
object FileTaskRunner {
    fun execute(task: Task2) {
        task.threadController.runOnThread { task.start() }
    }
}

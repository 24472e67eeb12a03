package rs.core.file

import rs.core.task.Task2

/**
 * Runs the purge of stored files apart from the tasks that use files: a task registered while it
 * runs holds a purge back until it has finished, and a task that loads files waits for the purge
 * that findPurgeTask() hands it. One purge runs at a time.
 */
object FileTaskRunner {
    private val runningTasks = HashSet<Task2>()
    private var purgeTask: Task2? = null
    private var isPurgeStarting = false

    /**
     * Starts the purge task, on its own thread controller, once no registered task is running.
     */
    fun execute(task: Task2) {
        synchronized(this) {
            if (purgeTask != null) return
            purgeTask = task
        }
        task.onFinishSignal.addOnce {
            synchronized(this) {
                purgeTask = null
                isPurgeStarting = false
            }
        }
        startPurgeWhenFree()
    }

    /**
     * The purge that is starting or running, for a file task to wait for; null when there is none.
     */
    @JvmStatic
    fun findPurgeTask(): Task2? = synchronized(this) { if (isPurgeStarting) purgeTask else null }

    /**
     * A running task that reads or writes files: a purge waits until it has finished.
     */
    @JvmStatic
    fun register(task: Task2) {
        synchronized(this) {
            if (!task.isRunning || !runningTasks.add(task)) return
        }
        task.onFinishSignal.addOnce {
            synchronized(this) { runningTasks.remove(task) }
            startPurgeWhenFree()
        }
    }

    private fun startPurgeWhenFree() {
        val task = synchronized(this) {
            if (isPurgeStarting || runningTasks.isNotEmpty()) return
            val task = purgeTask ?: return
            isPurgeStarting = true
            task
        }
        task.threadController.runOnThread { if (!task.isStarted) task.start() }
    }
}

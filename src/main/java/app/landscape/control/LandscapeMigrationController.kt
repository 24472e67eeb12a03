/*
 * Runs one MoveLandscapesTask at a time, showing progress while it runs, then storing its
 * movedLandscapes in migratedData before calling onMigrationFinished; both callbacks must be
 * assigned first.
 */
package app.landscape.control

import landscape.migration.MoveLandscapesTask
import platform.checkInitialized
import rs.core.d
import rs.core.event.EventListener
import rs.core.task.TaskResult

class LandscapeMigrationController {
    private var task: MoveLandscapesTask? = null
    var migratedData: Map<Any, Any> = HashMap()

    lateinit var onMigrationFinished: () -> Unit
    lateinit var onProgressVisibilityChanged: (isVisible: Boolean) -> Unit

    fun cancelMigration() {
        // Only the finish listeners are removed and the reference cleared, so onMigrationFinished
        // is not called and a new migration may start.
        task?.let {
            it.onFinishSignal?.removeAll()
            task = null
        }
    }

    fun migrateToStorage() {
        d("LandscapeMigrationController", "migrateToStorage")
        check(task == null) { "myTask is NOT null" }
        checkInitialized()
        onProgressVisibilityChanged(true)
        val task = MoveLandscapesTask()
        task.onFinishSignal.add(object : EventListener<TaskResult> {
            override fun onEvent(value: TaskResult) {
                onProgressVisibilityChanged(false)
                migratedData = task.movedLandscapes as Map<Any, Any>
                this@LandscapeMigrationController.task = null
                onMigrationFinished()
            }
        })
        this.task = task
        task.start()
    }
}

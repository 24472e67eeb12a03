/*
 * Opens a landscape by id. doInit asks LandscapeHolderFactory for a loading holder, keeps it and
 * adds it as a child task, and the finish callback hands the loaded view to the nest.
 */
package app.landscape4

import report.ErrorReporter
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskResult

class OpenLandscapeTask(private val landscapeNest: LandscapeView3, val landscapeId: String) : LoadTask() {
    private var loadTask: LandscapeHolder? = null
    private val finishCallback = object : Task2.OnFinishCallback {
        override fun onFinish(e: TaskResult) {
            val landscapeLoadTask = loadTask
            // A missing holder is reported with the id as context and otherwise ignored.
            if (landscapeLoadTask == null) {
                ErrorReporter.apply {
                    addContext("landscapeId", landscapeId)
                    reportException(IllegalStateException("landscapeLoadTask is null"))
                }
                return
            }
            // A cancelled load leaves the nest's current landscape untouched.
            if (landscapeLoadTask.isCancelled) {
                loadTask = null
                return
            }
            val context = landscapeNest.context
            // Sync loading is turned on only if forceSync was set and the load succeeded, so
            // forceSync must be set before the load finishes.
            context.syncLoad = forceSync && landscapeLoadTask.isSuccess()
            val landscape = landscapeLoadTask.landscape
            landscapeNest.setLandscape(landscape)
            loadTask = null
            // Pending work on the stage thread's queue is flushed right after the new view is set.
            context.stage.threadController.getQueue().flush()
        }
    }

    @JvmField
    var forceSync = false

    init {
        // Ids starting with # are rejected; the lambda records the id as error context before
        // returning the failure message.
        require(!landscapeId.startsWith("#")) {
            ErrorReporter.addContext("landscapeId", landscapeId)
            "unexpected landscape id"
        }
        name = "OpenLandscapeTask, landscapeId=" + landscapeId
    }

    override fun doInit() {
        val loadTask = LandscapeHolderFactory.create(landscapeNest.context, landscapeId)
        this.loadTask = loadTask
        loadTask.onFinishCallback = finishCallback
        add(loadTask)
    }
}

/*
 * Starts a foreground location-info download per requested id and holds each task in a list until
 * its finish callback removes it.
 */
package app.location

import rs.core.task.TaskResult

class SimpleLocationDownloadQueue : app.location.LocationDownloadQueue() {
    private val pendingTasks = ArrayList<LocationInfoLoadTask>()

    private fun removeFinishedTask(task: LocationInfoLoadTask, e: TaskResult) {
        pendingTasks.remove(task)
    }

    override fun startDownload(locationId: String, clientItem: String) {
        val value = LocationInfoRequest(locationId).also {
            it.background = false
            // Marks the request's client item with a "_w" suffix, e.g. "main" becomes "main_w".
            it.clientItem = clientItem + "_w"
        }
        val task = LocationInfoLoadTask(value).also {
            it.setName("SimpleLocationInfoDownloader")
            it.skipDb = true
        }

        // The finish callback is set before start so the task leaves pendingTasks however it ends.
        task.setOnFinishCallbackFun { removeFinishedTask(task, it) }
        this.pendingTasks.add(task)
        task.start()
    }
}

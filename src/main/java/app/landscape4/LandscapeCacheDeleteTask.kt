/*
 * Deletes a remote landscape's downloaded cache folder on the clock's thread controller, reducing
 * the landscape id to its short id to get the cache path. A failed delete records the folder's
 * path and reports an error; finishing does nothing more.
 */
package app.landscape4

import app.util.Clock
import report.ErrorReporter
import rs.core.file.FileEntry
import rs.core.task.ReloadTask
import rs.core.task.TaskResult
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeCacheDeleteTask(private val landscapeId: String) :
    ReloadTask(Clock.threadController()) {

    override fun doRun() {
        val shortId = LandscapeServer.parseShortId(this.landscapeId)
        val cachePath = LandscapeServer.resolveCachePath(shortId)
        val downloadDir = FileEntry(cachePath)
        if (downloadDir.delete()) return
        ErrorReporter.put("downloadDir", downloadDir.path)
        val error = IllegalStateException("landscape delete failed")
        ErrorReporter.report(error)
    }

    override fun doFinish(e: TaskResult) {
    }
}

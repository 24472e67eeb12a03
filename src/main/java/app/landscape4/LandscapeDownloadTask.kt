/*
 * Checks whether a remote landscape has a newer version on the server. Init rejects non-remote
 * ids, then a JSON load of the landscape's manifest file runs as a child task. When that load
 * succeeds, the server's version (1 if absent) is compared with the stored manifest's, and a
 * larger server version marks the stored info for redownload and applies it.
 */
package app.landscape4

import report.ErrorReporter
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonLoadTask
import util.json.JsonUtils
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

class LandscapeDownloadTask(private val landscapeId: String) : LoadTask() {

    private fun startPhotoDownload() {
        val shortId = LandscapeServer.parseShortId(landscapeId)
        val landscapePhotoUrl = LandscapeServer.resolvePhotoFileUrl(shortId, "landscape.ywlj")
        val jsonTask = JsonLoadTask(landscapePhotoUrl)
        jsonTask.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskResult) {
                if (!jsonTask.isSuccess()) return
                checkManifestVersion(jsonTask.jsonObject)
            }
        }
        add(jsonTask, false, "successive")
    }

    private fun checkManifestVersion(bundle: JsonObject) {
        val newVersion = JsonUtils.getInt(bundle, "version", 1)
        // The cast throws if the collection has no info for this id.
        val info = LandscapeInfoCollection.getOrNull(landscapeId) as LandscapeInfo
        val version = info.manifest.version
        if (version < newVersion) {
            info.isRedownloadPending = true
            info.apply()
        }
    }

    override fun doInit() {
        super.doInit()
        if (!LandscapeInfo.isRemote(landscapeId)) {
            ErrorReporter.put("landscapeId", landscapeId)
            // error() throws IllegalStateException, so init stops before any download starts.
            error("Only remote landscapes expected")
        }
        startPhotoDownload()
    }
}

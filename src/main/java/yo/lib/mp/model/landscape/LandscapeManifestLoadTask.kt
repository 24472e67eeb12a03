package yo.lib.mp.model.landscape

import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskResult

/**
 * Loads the manifest of a landscape into its info in LandscapeInfoCollection (the info is made
 * when there is none). A local landscape's manifest is read from its folder or archive; a remote
 * one is downloaded into the landscape's cache folder first. An info that has its manifest
 * already needs no load.
 */
class LandscapeManifestLoadTask(private val landscapeId: String) : LoadTask() {
    private var diskLoadTask: LandscapeManifestDiskLoadTask? = null

    init {
        setName("LandscapeManifestLoadTask, $landscapeId")
    }

    fun getLandscapeId(): String = landscapeId

    override fun doInit() {
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        if (info != null && info.hasManifest) return
        if (LandscapeInfo.isRemote(landscapeId)) {
            val download = LandscapeServer.createFileDownloadTask(landscapeId, LandscapeInfo.MANIFEST_FILE_NAME)
            add(download, mode = Task2.SUCCESSIVE)
            val dir = LandscapeServer.getLandscapeDirForRemoteLandscape(landscapeId)
            addDiskLoad(LandscapeManifestDiskLoadTask("file://" + dir.getAbsolutePath()))
        } else {
            addDiskLoad(LandscapeManifestDiskLoadTask(landscapeId))
        }
    }

    private fun addDiskLoad(task: LandscapeManifestDiskLoadTask) {
        diskLoadTask = task
        add(task, mode = Task2.SUCCESSIVE)
    }

    override fun doFinish(e: TaskResult) {
        if (!isSuccess()) return
        val manifest = diskLoadTask?.result ?: return
        var info = LandscapeInfoCollection.getOrNull(landscapeId)
        if (info == null) {
            info = LandscapeInfo(landscapeId)
            LandscapeInfoCollection.put(info)
        }
        info.setManifest(manifest)
        // A remote landscape's files are read from its cache folder, where they are downloaded.
        if (LandscapeInfo.isRemote(landscapeId)) info.localPath = LandscapeServer.getLandscapeDirForRemoteLandscape(landscapeId).getAbsolutePath()
        info.apply()
    }
}

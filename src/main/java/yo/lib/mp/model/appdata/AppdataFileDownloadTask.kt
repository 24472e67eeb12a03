package yo.lib.mp.model.appdata

import java.io.File
import rs.core.file.FileRef
import rs.core.file.RadarRequestApi
import rs.core.file.StoragePaths
import rs.core.task.TaskResult

/**
 * Gets the appdata file at [path] (relative to the appdata folder, such as "water/foam_0.jpg")
 * from the appdata server into the same place under the app's appdata folder, taking a copy that
 * stands there or one that PurgeAppdataFilesTask moved to the storage files root, and records that
 * the file is needed for [lifeTimeMs] more.
 */
class AppdataFileDownloadTask(
    val path: String,
    val lifeTimeMs: Long,
) : RadarRequestApi(folderIn(StoragePaths.root, path)) {
    init {
        url = AppdataServer.getServerUrl() + "/" + path
        extraLoadDir = StoragePaths.altRoot?.let { folderIn(it, path) }
    }

    override fun doFinish(e: TaskResult) {
        if (isSuccess()) AppdataRepository().markFileUsage(path, lifeTimeMs)
    }

    private companion object {
        fun folderIn(root: String, path: String) = FileRef(File(root + "/" + AppdataServer.LOCAL_DIR_NAME + "/" + path).parentFile!!)
    }
}

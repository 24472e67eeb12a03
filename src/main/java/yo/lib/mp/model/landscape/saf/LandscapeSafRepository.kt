/*
 * Saves files into, creates and deletes authored landscape folders through DocumentFile in the
 * storage folder's MY directory, each as a task scoped to Clock.threadController().
 * findLandscapeDir turns an id back into its folder by listing MY and matching the parsed uri, so
 * each save and delete lists that directory first.
 */
package yo.lib.mp.model.landscape.saf

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.util.AppContextHolder
import app.util.Clock
import rs.core.log
import rs.core.task.ReloadTask
import rs.core.task.Task2
import yo.lib.mp.model.landscape.AcquireNewLandscapeIdTask
import yo.lib.mp.model.landscape.LandscapeDiskRepository
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * Keeps authored landscapes in the user's storage folder (storage access framework), as the file
 * repository keeps them on disk: a landscape is a folder among the own landscapes ("my"), and its
 * id is the folder's document uri.
 */
class LandscapeSafRepository : LandscapeDiskRepository("AuthorLandscape.LandscapeSafRepository") {
    override fun saveFile(id: String, fileName: String, text: String): Task2 =
        saveFile(id, text.toByteArray(), fileName, "application/yowindow")

    override fun saveFile(id: String, data: ByteArray, fileName: String, mimeType: String): Task2 {
        log(name, "saving $fileName for $id")
        return object : ReloadTask(Clock.threadController()) {
            override fun doRun() {
                val dir = findLandscapeDir(id) ?: throw IllegalStateException("landscape folder not found, $id")
                // Deleting an existing file of that name first makes the save a replacement; a
                // missing file is simply skipped.
                dir.findFile(fileName)?.delete()
                val file = dir.createFile(mimeType, fileName) ?: throw IllegalStateException("can't create $fileName in $id")
                // use closes the stream even if write throws.
                val out = checkNotNull(AppContextHolder.getContext().contentResolver.openOutputStream(file.uri))
                out.use { it.write(data) }
            }
        }
    }

    override fun acquireNewId(): AcquireNewLandscapeIdTask = object : AcquireNewLandscapeIdTask() {
        override fun doRun() {
            // Without a MY directory the task ends with no id set.
            val root = YoStorage.landscapeStorage.findOrCreateDir(LandscapeStorage.StorageDirType.MY) ?: return
            var name = "landscape_" + Clock.now()
            var i = 1
            // A taken name gets a counter: if landscape_5000 exists, the next try is
            // landscape_<now>_1, then _2, with now read again on each try.
            while (root.findFile(name) != null) name = "landscape_" + Clock.now() + "_" + i++
            setId(root.createDirectory(name)?.uri?.toString())
        }
    }

    override fun deleteLandscape(landscapeId: String): Task2 = object : ReloadTask(Clock.threadController()) {
        override fun doRun() {
            // A folder that is already gone counts as deleted; only a failed delete throws.
            val dir = findLandscapeDir(landscapeId) ?: return
            if (!dir.delete()) throw IllegalStateException("delete failed, $landscapeId")
        }
    }

    private fun findLandscapeDir(id: String): DocumentFile? {
        val root = YoStorage.landscapeStorage.findOrCreateDir(LandscapeStorage.StorageDirType.MY) ?: return null
        val uri = Uri.parse(id)
        return root.listFiles().firstOrNull { it.isDirectory && it.uri == uri }
    }
}

package landscape.migration

import androidx.documentfile.provider.DocumentFile
import config.FeatureFlags
import app.permission2.PermissionType
import documents.DocumentTreeHelper as SafUtil
import app.util.AppContextHolder
import app.util.Clock
import app.util.AdsState
import rs.core.file.FileLookup
import rs.core.file.FileUtils
import rs.core.file.MpFile
import rs.core.p
import rs.core.severe
import rs.core.task.ReloadTask
import rs.core.task.TaskResult
import yo.core.options.AppPreferences
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage
import java.io.File
import java.io.FileInputStream
import java.io.IOException

class MoveLandscapesTask : ReloadTask(Clock.threadController()) {
    class MovedLandscape(private val sourceFile: File, var targetFile: DocumentFile) {

        val uri: String
            get() = "file://" + sourceFile.absolutePath
    }

    val movedLandscapes = mutableMapOf<String, MovedLandscape>()
    private val context get() = AppContextHolder.getContext()
    private val landscapeIdReplacer: LandscapeIdReplacer = LandscapeIdReplacer()

    private fun moveFiles(sourceDir: File, targetDir: DocumentFile) {
        p(TAG, "MoveLandscapesToPermittedStorageTask.moveFiles()...")
        // listFiles gives null for a non-directory or a read error, and then nothing is moved.
        val sourceFiles = sourceDir.listFiles()
        sourceFiles?.forEach { sourceFile ->
            p(TAG, "sourceFile: ${sourceFile.absolutePath}")
            with(sourceFile) {
                // A directory counts as a landscape only if it has a landscape.ywlj child. Any
                // other entry counts only if its name ends in "yla", with no dot required.
                // Everything else is left in place.
                if (isDirectory && FileLookup.findChild(this, "landscape.ywlj") != null) {
                    if (copyLandscapeDir(sourceFile, targetDir)) {
                        sourceFile.deleteRecursively()
                    }
                } else if (name.endsWith("yla")) {
                    if (copyLandscapeFile(sourceFile, targetDir)) {
                        sourceFile.delete()
                    }
                }
            }
        }
    }

    private fun copyLandscapeDir(sourceDir: File, targetDir: DocumentFile): Boolean {
        p(TAG, "doRun: copying ${sourceDir.absolutePath}")
        // if such landscape already exists, create a new directory with a prefix
        val targetLandscapeDir = if (SafUtil.findFile(targetDir, sourceDir.name) != null) {
            checkNotNull(targetDir.createDirectory("moved_${System.currentTimeMillis()}"))
        } else {
            checkNotNull(targetDir.createDirectory(sourceDir.name))
        }
        p(TAG, "landscapeDir: ${targetLandscapeDir.uri}")
        try {
            var copied = false
            val sourceFiles = sourceDir.listFiles() ?: return false
            for (sourceFile in sourceFiles) {
                p(TAG, "doRun: copying file ${sourceFile.absolutePath}")
                // Only names ending in ywlj, photo.jpg or mask.png get a MIME type. Any other file
                // is not copied.
                val mime: String? = when {
                    sourceFile.name.endsWith("ywlj") -> {
                        "application/yowindow"
                    }

                    sourceFile.name.endsWith("photo.jpg") -> {
                        "image/jpeg"
                    }

                    sourceFile.name.endsWith("mask.png") -> {
                        "image/png"
                    }

                    else -> null
                }
                if (mime != null) {
                    val targetFile = targetLandscapeDir.createFile(mime, sourceFile.name)
                    // If the document cannot be created, that file is skipped and copied stays
                    // unchanged.
                    if (targetFile != null) {
                        val out = checkNotNull(context.contentResolver.openOutputStream(targetFile.uri))
                        FileUtils.copy(FileInputStream(sourceFile), out)
                        p(TAG, "doRun: copied file ${sourceFile.absolutePath}")
                        copied = true
                    }
                }
            }
            // The directory is recorded only if at least one file was written. Otherwise doFinish
            // has no entry for it and its ids stay unchanged.
            if (copied) {
                p(TAG, "doRun: copied ${sourceDir.absolutePath}")
                val movedLandscape =
                    MovedLandscape(sourceDir, targetLandscapeDir)
                movedLandscapes[movedLandscape.uri] = movedLandscape
            }
            return true
        } catch (e: IOException) {
            // In debug builds the IOException is rethrown as an Error. Otherwise it is logged, and
            // false keeps the source on disk.
            if (AdsState.debugEnabled) throw Error(e)
            severe(e)
            return false
        }
    }

    private fun copyLandscapeFile(sourceFile: File, targetDir: DocumentFile): Boolean {
        p(TAG, "doRun: copying ${sourceFile.absolutePath}")
        // if such landscape already exists, use a timestamp as the name
        val targetDocument = if (SafUtil.findFile(targetDir, sourceFile.name) != null) {
            // On a name clash, the target is named with the current millisecond count plus ".yla".
            checkNotNull(targetDir.createFile("application/yowindow", "${System.currentTimeMillis()}.yla"))
        } else {
            checkNotNull(targetDir.createFile("application/yowindow", sourceFile.name))
        }
        p(TAG, "targetDocument: ${targetDocument.uri}")
        return try {
            val out = checkNotNull(context.contentResolver.openOutputStream(targetDocument.uri))
            FileUtils.copy(FileInputStream(sourceFile), out)
            val movedLandscape =
                MovedLandscape(sourceFile, targetDocument)
            movedLandscapes[movedLandscape.uri] = movedLandscape
            true
        } catch (e: IOException) {
            if (AdsState.debugEnabled) throw Error(e)
            severe(e)
            false
        }
    }

    private fun moveFromDir(sourceDirPath: String, type: LandscapeStorage.StorageDirType) {
        val landscapeStorage = YoStorage.landscapeStorage
        // If the storage cannot find or create the target directory, this source directory is left
        // alone.
        val targetDir = landscapeStorage.findOrCreateDir(type) ?: return
        moveFiles(File(sourceDirPath), targetDir)
    }

    companion object MoveCheck {
        private const val TAG = "AuthorLandscape.MoveLandscapesToPermittedStorageTask"

        @JvmStatic
        fun canMoveLandscapes(): Boolean {
            // True only when landscape storage is initialized and either of two cases holds:
            // storage permission is granted while the moved flag is unset, or authored landscapes
            // exist on disk. For example, storage initialized, permission granted, flag set and no
            // authored files gives false.
            return YoStorage.landscapeStorage.isInitialized() && ((FeatureFlags.isGranted(PermissionType.STORAGE) && !AppPreferences.isLandscapeMovedToStorage()) ||
                    hasAuthoredLandscapesOnDisk())
        }

        fun hasAuthoredLandscapesOnDisk(): Boolean {
            // Uses the same detection rules as moveFiles, through MpFile, and returns at the first
            // match.
            val file = MpFile(Disk.getStorageDirPath(6))
            file.listFiles()?.forEach { f: MpFile ->
                if (f.isDirectory && f.findChild("landscape.ywlj") != null) {
                    return true
                }
                if (f.name.endsWith("yla")) {
                    return true
                }
            }
            return false
        }

    }

    override fun doFinish(e: TaskResult) {
        // The flag is set whatever the result e holds and before the empty check, so paths 1 and 4
        // are not scanned again.
        AppPreferences.setLandscapeMovedToStorage(true)
        if (movedLandscapes.isEmpty()) return
        landscapeIdReplacer.replaceLandscapeIds(
            condition = { movedLandscapes.containsKey(it) },
            replace = { checkNotNull(movedLandscapes[it]).targetFile.uri.toString() }
        )
        LandscapeStorageNotifier.dispatchMajorChange()
    }

    override fun doRun() {
        p(TAG, "doRun")
        // Clearing stops entries from an earlier run of the same task instance from being
        // rewritten again.
        movedLandscapes.clear()

        if (hasAuthoredLandscapesOnDisk()) {
            p(TAG, "moving authored landscapes from files to saf")
            moveFromDir(Disk.getStorageDirPath(6), LandscapeStorage.StorageDirType.MY)
        }

        // The authored directory is handled on every run. The other two directories are handled
        // only until the flag is set.
        if (AppPreferences.isLandscapeMovedToStorage()) {
            return
        }

        moveFromDir(Disk.getStorageDirPath(1), LandscapeStorage.StorageDirType.MY)
        moveFromDir(Disk.getStorageDirPath(4), LandscapeStorage.StorageDirType.IMPORTED)
    }
}

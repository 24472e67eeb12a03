/*
 * Runs as an asynchronous task that clears out app data files whose records have expired or that
 * have no record, handing them to a SafeMoveFilesTask aimed at the alternative storage root.
 * doStart loads the file records, and onFileEntitiesReady then walks every file under the local
 * appdata dir. Each file's relative path is matched by prefix against the record paths, and the
 * paths to move are queued. The move task's finish callback reports copy failures, prunes
 * expiredEntities and ends this task with done().
 */
package yo.lib.mp.model.appdata

import report.ErrorReporter
import app.util.AppContextHolder
import rs.core.file.StoragePaths
import rs.core.info
import rs.core.task.Task2
import rs.core.task.TaskResult
import app.storage.AppdataFiles
import time.TimeUtils
import transfer.SafeMoveFilesTask
import yo.core.options.AppOptions
import java.io.File

class PurgeAppdataFilesTask : Task2() {
    /**
     * Records found expired for the file scanned last, because the per-file loop replaces the list
     * for every file; cleanExpiredEntities prunes it after the move.
     */
    private var expiredEntities: ArrayList<AppdataFiles>? = null
    /**
     * When true, every matched record counts as expired, whatever its expiration time.
     */
    var debugPurgeAll: Boolean = false
    /**
     * A failed copy logs the copied list and ends the task at once, which skips
     * cleanExpiredEntities; otherwise the result is logged before pruning.
     */
    private val onMoveFiles = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskResult) {
            val task = event.task as SafeMoveFilesTask
            val okCopyFiles = task.isCopyOk
            if (!okCopyFiles) {
                ErrorReporter.putString("copiedFiles", task.copiedFiles.contentToString())
                ErrorReporter.logException(Exception("Failed to copy files"))
                done()
                return
            }
            val ok = task.isSuccess()
            val srcDir = task.srcDir
            val dstDir = task.dstDir
            val copiedFiles = task.copiedFiles
            info(
                """
PurgeAppdataFilesTask. Files moved, okCopyFiles=$okCopyFiles, ok=$ok
srcDir=$srcDir
dstDir=$dstDir
paths=${copiedFiles.joinToString("\n")}
                """.trimIndent()
            )
            cleanExpiredEntities()
            done()
        }
    }

    override fun doStart() {
        loadAppdataFileEntities()
    }

    /**
     * Drops each record whose expiration time has already passed, and leaves a null list alone;
     * removing through the iterator keeps the walk from throwing ConcurrentModificationException.
     */
    private fun cleanExpiredEntities() {
        val now = TimeUtils.now()
        val expired = expiredEntities
        if (expired != null) {
            val iterator = expired.iterator()
            while (iterator.hasNext()) {
                val e = iterator.next()
                val expires = TimeUtils.parseTime(e.expiration_gmt)
                if (now > expires) {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Recursively adds every non-directory under root to list. The filter is used only for its
     * side effects and returns false for each entry, so the result of listFiles is ignored.
     */
    private fun deepCollectFiles(root: File, list: ArrayList<File>) {
        root.listFiles { dir, name ->
            if (name == null) {
                return@listFiles false
            }
            val file = File(dir, name)
            if (file.isDirectory) {
                deepCollectFiles(file, list)
            } else {
                list.add(file)
            }
            false
        }
    }

    /**
     * The records are handed on from the load task's finish callback, so the scan starts only
     * after loading has ended.
     */
    private fun loadAppdataFileEntities() {
        val task = LoadAppdataFileEntities()
        task.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskResult) {
                val entities = task.entities
                onFileEntitiesReady(entities)
            }
        }
        task.start()
    }

    internal fun onFileEntitiesReady(entities: List<AppdataFiles>) {
        val context = AppContextHolder.getContext()
        val now = TimeUtils.now()
        val parent = File(context.filesDir, AppdataServer.LOCAL_DIR_NAME)
        val files = ArrayList<File>()
        deepCollectFiles(parent, files)
        // relative paths of the files to be moved with SafeMoveFilesTask
        val copyFiles = ArrayList<String>()
        info("Purging AppData files...")
        val parentPath = parent.path
        for (file in files) {
            val path = file.path
            // The relative path is cut after parentPath plus one separator, so a file outside
            // parent is reported and stops the task with an exception.
            if (!path.startsWith(parentPath)) {
                ErrorReporter.putString("path", path)
                ErrorReporter.putString("parentPath", parentPath)
                throw IllegalStateException("path doesn't start with parentPath")
            }
            // With parent /data/files/appdata and file /data/files/appdata/landscape/a/b.jpg,
            // relativePath is landscape/a/b.jpg.
            val relativePath = file.path.substring(parent.path.length + 1)
            val expiredEntityList = ArrayList<AppdataFiles>()
            var entityFound = false
            for (entity in entities) {
                val entityPath = entity.file_path
                // A record matches when either path is a prefix of the other, and only the first
                // match counts because of the break. A record lying below the file's path marks
                // the file as found but never queues it.
                if (relativePath.startsWith(entityPath) || entityPath.startsWith(relativePath)) {
                    val expirationDue = TimeUtils.parseTime(entity.expiration_gmt)
                    // The remaining-days log below divides the difference by 86400000, treating
                    // the difference as milliseconds.
                    val expired = now > expirationDue || debugPurgeAll
                    if (relativePath.startsWith(entityPath)) {
                        if (expired) {
                            expiredEntityList.add(entity)
                            info("$relativePath expired")
                            // For record landscape/a and file landscape/a/b.jpg, landscape/a is
                            // queued once, so the whole directory moves as one entry; a file
                            // matching the record path directly is queued by its own path.
                            if (relativePath.startsWith("$entityPath/")) {
                                if (!copyFiles.contains(entityPath)) {
                                    copyFiles.add(entityPath)
                                }
                            } else {
                                copyFiles.add(relativePath)
                            }
                        } else {
                            info("$relativePath expires in ${(expirationDue - now)/ 86400000f} days")
                        }
                    }
                    entityFound = true
                    break
                }
            }
            expiredEntities = expiredEntityList
            // A file with no matching record is reported and queued as well, unless its path is
            // already queued.
            if (!entityFound && !copyFiles.contains(relativePath)) {
                ErrorReporter.putString("relativePath", relativePath)
                ErrorReporter.put("installVersionCode", AppOptions.instance.installVersionCode)
                ErrorReporter.logException(Exception("file entity not found"))
                info("$relativePath file missing in records")
                copyFiles.add(relativePath)
            }
        }
        // When nothing is queued, the task ends without starting a move.
        if (copyFiles.size == 0) {
            info("No files to purge. Done.")
            done()
            return
        }

        // move the files to the storage files root
        val srcDir = File(context.filesDir, AppdataServer.LOCAL_DIR_NAME)
        // The destination mirrors the appdata dir under StoragePaths.altRoot, and the queued
        // relative paths apply to both roots.
        val dstDir = File(StoragePaths.altRoot, AppdataServer.LOCAL_DIR_NAME)
        val copyTask = SafeMoveFilesTask(srcDir, dstDir, copyFiles.toTypedArray())

        copyTask.onFinishCallback = onMoveFiles
        copyTask.start()
    }
}

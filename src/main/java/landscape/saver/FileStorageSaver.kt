/*
 * Saves an edited photo landscape as a zip file in local storage, at a path from
 * PhotoLandscapeHelper.getFile with the constructor's mode. save writes the archive to a temp
 * file, moves the current file to a .old backup, then moves the temp file onto the target path,
 * deletes the backup and returns the target path. The lazy currentFile, backupFile and tempFile
 * are fixed after first use, while targetFile is recomputed from the custom name or current file
 * on each access. Failures return null, or throw Error when AdsState.debugEnabled is set.
 */
package landscape.saver

import app.logging2.AuthorLogger
import app.util.AdsState
import android.os.Build
import graphics.mask.BitmapMaskSource
import graphics.mask.BitmapMaskStream
import graphics.mask.BytesPhotoStream
import graphics.mask.ContentUriSource
import graphics.mask.StreamSource
import graphics.mask.ZipEntryPhotoStream
import photo2.PhotoData
import photo2.PhotoLandscapeHelper
import rs.core.p
import report.ErrorReporter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.zip.ZipFile

internal class FileStorageSaver(
    private val mode: Int,
    private val photoData: PhotoData,
    customLandscapeName: String?
) : LandscapeSaver(checkNotNull(photoData.landscapeInfo), "FileStorageSaver", customLandscapeName) {

    /**
     * Path from the source photo's landscape info, else from landscapeInfo; null when neither has
     * a local path.
     */
    private val currentFile: File? by lazy { findLocalFile(this) }

    /**
     * The current file's path with .old appended; null when there is no current file.
     */
    private val backupFile: File? by lazy { createBackupFile(this) }

    /**
     * Any stale file at the temp path is deleted on creation; check fails if that delete fails.
     */
    private val tempFile: File by lazy { createTempFile(this) }

    /**
     * True when there is nothing to back up; false when the current file cannot be renamed, which
     * makes save return null before the target is touched.
     */
    private fun backupCurrentFile(): Boolean {
        val check = this.currentFile ?: return true
        val oldFile = File(check.absolutePath)

        val backupFile = this.backupFile ?: return false
        AuthorLogger.trace(
            "FileStorageSaver",
            "backupCurrentLandscapeFile: " + backupFile.absolutePath
        )
        val rename = oldFile.renameTo(backupFile)
        if (!rename) {
            AuthorLogger.trace(
                "FileStorageSaver",
                "save: Can't save old file: " + this.targetFile
            )
            return false
        }
        return true
    }

    /**
     * photoData.uri must be set even for existing landscapes. For those, the current archive is
     * opened here, before backupCurrentFile renames it, and its photo.jpg is read during
     * writeToZip.
     */
    private fun openPhotoStream(): StreamSource {
        val oldLandscapeUri = photoData.uri ?: error("Required value was null.")
        if (photoData.isNewLandscape()) {
            val context = this.context
            return ContentUriSource(context, oldLandscapeUri)
        } else {
            val oldFile = this.currentFile ?: throw IOException("Failed to open old file")
            val zipFile = ZipFile(oldFile.absolutePath)
            val photoEntry = zipFile.getEntry("photo.jpg")!!
            return ZipEntryPhotoStream(photoEntry, zipFile)
        }
    }

    override fun save(): String? {
        AuthorLogger.trace("FileStorageSaver", "save")
        try {
            // Parent directories for both target and temp are created so the write and move do not
            // hit a missing folder.
            checkNotNull(this.targetFile.parentFile).mkdirs()
            deleteOldThumbnail()

            checkNotNull(this.tempFile.parentFile).mkdirs()

            val photoBytes = this.photoData.sourceBytes
            val photoStream = if (photoBytes != null) BytesPhotoStream(photoBytes) else openPhotoStream()

            AuthorLogger.trace(
                "FileStorageSaver",
                "save: writing to %s",
                this.tempFile.absolutePath
            )
            AuthorLogger.trace(
                "FileStorageSaver", "save: using photo bytes stream $photoStream"
            )

            val maskStream = photoData.mask?.let(::BitmapMaskStream)
                ?: photoData.bitmap?.let { BitmapMaskSource(it.width, it.height) }
                ?: error("Required value was null.")

            // writeToZip closes this stream through the zip wrapper when it finishes.
            val tempFileOutputStream = FileOutputStream(this.tempFile)
            writeToZip(
                tempFileOutputStream,
                photoStream,
                maskStream
            )

            // The current file is moved aside only after the new archive is fully written to the
            // temp file.
            if (!backupCurrentFile()) return null

            // If the target is the current file itself, the backup just moved it away, so reaching
            // this branch means another file holds the name, e.g. a custom name matching an
            // existing landscape. The backup is renamed back and the save aborts.
            if (this.targetFile.exists()) {
                AuthorLogger.trace(
                    "FileStorageSaver",
                    "save: file " + this.targetFile.name + " already exists"
                )
                this.currentFile?.let { this.backupFile?.renameTo(it) }
                throw IOException("File " + this.targetFile.absolutePath + " already exists")
            } else {
                AuthorLogger.trace(
                    "FileStorageSaver",
                    "save: renaming temp file to " + this.targetFile.absolutePath
                )

                // From API 26, Files.move with REPLACE_EXISTING is used; older versions use
                // File.renameTo. On either failure save returns null with the current file still
                // under its .old name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        val pathResult = Files.move(
                            this.tempFile.toPath(),
                            this.targetFile.toPath(),
                            StandardCopyOption.REPLACE_EXISTING
                        )
                        p("result path: $pathResult")
                    } catch (e: IOException) {
                        AuthorLogger.info("FileStorageSaver", "save: moving temp new file to gallery FAILED!")
                        return null
                    }
                } else if (!tempFile.renameTo(this.targetFile)) {
                    AuthorLogger.info("FileStorageSaver", "save: moving temp new file to gallery FAILED!")
                    return null
                }

                // The backup is removed only after the move succeeded.
                this.backupFile?.let {
                    AuthorLogger.trace("FileStorageSaver", "save: removing previous file")
                    it.delete()
                }

                if (saved) {
                    deleteUri(
                        this@FileStorageSaver.photoData.uri ?: error("Required value was null.")
                    )
                }

                finished = true
                // The only path that returns a non-null result.
                return this.targetFile.absolutePath
            }
        } catch (t: Exception) {
            AuthorLogger.trace("FileStorageSaver", "save: error - %s", t.message)
            t.printStackTrace()

            if (!AdsState.debugEnabled) {
                ErrorReporter.setCustomKey("photoData", photoData.toString())
                ErrorReporter.logException(t)
            }

            if (AdsState.debugEnabled) throw Error(t)

            return null
        }
    }

    /**
     * The thumbnail is the current file's name plus .thumb_new2 in storage.getDirectoryPath(3); a
     * failed delete is only logged.
     */
    private fun deleteOldThumbnail() {
        this.currentFile?.let {
            val thumbFile = File(
                storage.getDirectoryPath(3),
                it.name + ".thumb_new2"
            )
            if (thumbFile.exists()) {
                AuthorLogger.trace(
                    "FileStorageSaver",
                    "save: deleting thumb %s",
                    thumbFile.absolutePath
                )
                if (!thumbFile.delete()) {
                    AuthorLogger.trace(
                        "FileStorageSaver",
                        "save: Can't delete existing thumbnail!"
                    )
                }
            }
        }
    }

    /**
     * A custom name gets the landscape extension; otherwise the current file's name is reused, and
     * with neither this raises an error on every access.
     */
    private val targetFile: File
        get() {
            val fileName =
                this.customName?.let { PhotoLandscapeHelper.withLandscapeExtension(it) }
                    ?: this.currentFile?.name ?: error("Required value was null.")

            return this.storage.getFile(fileName, mode)
        }

    companion object {
        private fun findLocalFile(saver: FileStorageSaver): File? {
            val path = saver.photoData.sourcePhoto?.landscapeInfo?.localPath
                ?: saver.landscapeInfo.localPath
            return path?.let { File(it) }
        }

        private fun createBackupFile(saver: FileStorageSaver): File? =
            saver.currentFile?.let { File(it.absolutePath + ".old") }

        /**
         * Named after the target file, so the temp path also depends on the custom name.
         */
        private fun createTempFile(saver: FileStorageSaver): File {
            val name = saver.targetFile.name

            return saver.storage.getFile(name, 5).apply {
                if (exists()) {
                    AuthorLogger.trace(
                        "FileStorageSaver",
                        "save: removing previous temp file"
                    )
                    check(delete())
                }
            }
        }
    }
}

/*
 * Saves an edited photo landscape into the storage access framework directory for
 * StorageDirType.MY. save writes the zip into a new document with a timestamp prefix. It then
 * renames the existing document aside with a timestamp suffix, gives the new one the final name,
 * deletes the old one and publishes the new uri on photoData. The lazy properties chain:
 * newDocument needs documentName, which needs the current document's name when no custom name is
 * given, and backupFile is built only if openPhotoStream needs an old archive. Exceptions are
 * logged and reported, or rethrown as Error when AdsState.debugEnabled is set.
 */
package landscape.saver

import androidx.documentfile.provider.DocumentFile as SafDocument
import app.logging2.AuthorLogger
import app.util.AdsState
import graphics.mask.BitmapMaskSource
import graphics.mask.BitmapMaskStream
import graphics.mask.BytesPhotoStream
import graphics.mask.ContentUriSource
import graphics.mask.StreamSource
import graphics.mask.ZipEntryPhotoStream
import photo2.PhotoData
import photo2.PhotoLandscapeHelper
import report.ErrorReporter
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.landscape.saf.LandscapeStorage
import yo.lib.mp.model.storage.YoStorage
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

internal class DocumentStorageSaver(
    private val photoData: PhotoData,
    customLandscapeName: String?
) : LandscapeSaver(checkNotNull(photoData.landscapeInfo), "DocumentStorageSaver", customLandscapeName) {

    /**
     * Opened or created on first use; a failure throws IOException into save's catch.
     */
    private val myDirectory: SafDocument by lazy { openMyDirectory() }
    /**
     * Remembers the document renamed aside so save can delete it once the new document holds its
     * name; cleared after that delete.
     */
    private var currentDocument: SafDocument? = null
    private val newDocument: SafDocument by lazy { createNewDocument(this) }
    /**
     * Local copy of the document at photoData.landscapeUri, made on first access; openPhotoStream
     * reads photo.jpg from it for an existing landscape without source bytes.
     */
    private val backupFile: File by lazy { backupPreviousDocument(this) }
    /**
     * A custom name wins; otherwise the current document's name is reused, and an error is raised
     * if neither exists.
     */
    private val documentName: String by lazy { resolveDocumentName(customLandscapeName, this) }

    /**
     * Returns false when there is no current document or it has no name; otherwise stores it in
     * currentDocument and returns the rename result, which save ignores.
     */
    private fun renameCurrentDocument(): Boolean {
        val document = findCurrentDocument() ?: return false
        val documentName = document.name
        val result = if (documentName == null) {
            null
        } else {
            currentDocument = document

            // A document named name becomes name.<current millis>, freeing the final name for the
            // new document.
            val newName = documentName + "." + System.currentTimeMillis()
            AuthorLogger.trace(
                "DocumentStorageSaver",
                "renameCurrentDocument: -> %s",
                newName
            )
            document.renameTo(newName)
        }
        return result ?: false
    }

    /**
     * Handles the case where a document still holds the final name, e.g. a custom name matching
     * another landscape or a failed rename aside. That document is moved to a timestamped name,
     * the new one takes the name, and then the collided one is deleted. Each rename is checked, so
     * a failed one throws IllegalStateException into save's catch.
     */
    private fun renameTempDocumentToCurrent() {
        val name = this.documentName
        val collidedDocument = this.myDirectory.findFile(name)
        if (collidedDocument != null) {
            AuthorLogger.trace(logTag, "renameTempDocumentToCurrent: $name file already exists")
            val renameCollided = collidedDocument.renameTo(name + "." + System.currentTimeMillis())
            check(renameCollided)
            val tempRenamed = this.newDocument.renameTo(name)
            check(tempRenamed)
            collidedDocument.delete()
        } else {
            val tempRenamed = this.newDocument.renameTo(name)
            check(tempRenamed)
        }
        AuthorLogger.debug(logTag, "renameTempDocumentToCurrent: -> ${this.newDocument.uri}")
        // Points photoData at the renamed document.
        photoData.landscapeUri = this.newDocument.uri
    }

    private fun openMyDirectory(): SafDocument =
            YoStorage.landscapeStorage.findOrCreateDir(
                LandscapeStorage.StorageDirType.MY
            ) ?: throw IOException("Unable to open my directory")

    /**
     * New landscapes read the photo from photoData.uri; existing ones read photo.jpg from the
     * backup copy, which creates the copy on first access. A missing entry throws
     * NullPointerException.
     */
    private fun openPhotoStream(): StreamSource {
        if (this.photoData.isNewLandscape()) {
            val context = this.context
            val oldLandscapeUri = this.photoData.uri ?: throw IllegalStateException("Required value was null.")
            return ContentUriSource(context, oldLandscapeUri)
        } else {
            val zipFile = ZipFile(this.backupFile.absolutePath)
            val photoEntry = zipFile.getEntry("photo.jpg")!!
            return ZipEntryPhotoStream(photoEntry, zipFile)
        }
    }

    /**
     * Null for a new landscape without a source photo. Otherwise it takes the source photo's
     * landscapeUri or falls back to photoData.landscapeUri, then looks that document's name up in
     * my directory, so a document stored elsewhere yields null.
     */
    private fun findCurrentDocument(): SafDocument? =
            if (this.photoData.isNewLandscape() && this.photoData.sourcePhoto == null) {
                null
            } else {
                val thumb = photoData.sourcePhoto
                val uri = thumb?.landscapeUri ?: photoData.landscapeUri
                    ?: throw IllegalStateException("Required value was null.")

                val documentFile = SafDocument.fromSingleUri(context, uri)
                    ?: throw IOException("Failed to open document")

                val documentName = documentFile.name ?: throw IOException("Failed get document name")

                this.myDirectory.findFile(documentName)
            }

    /**
     * Any earlier file at the target path is deleted first, so the copy holds only the current
     * document's bytes.
     */
    private fun backupPreviousDocument(saver: DocumentStorageSaver): File {
        val name = saver.documentName
        val targetFile = saver.storage.getFile(name, 5)
        targetFile.parentFile?.mkdirs()
        targetFile.delete()
        val fos = FileOutputStream(targetFile)
        fos.use {
            val uri = saver.photoData.landscapeUri ?: error("Required value was null.")
            val fd = saver.context.contentResolver.openFileDescriptor(uri, "r")
                ?: throw IOException("Failed to open FD")

            fd.use {
                val fis = FileInputStream(fd.fileDescriptor)
                AuthorLogger.trace(
                    "DocumentStorageSaver",
                    "backupPreviousDocument: to %s",
                    targetFile.absolutePath
                )

                fis.use { fis.copyTo(fos) }
            }
        }
        return targetFile
    }

    override fun save(): String? {
        AuthorLogger.debug(
            "DocumentStorageSaver",
            "save: customLandscapeName=$customName"
        )
        try {
            AuthorLogger.debug(
                "DocumentStorageSaver",
                "save: writing to %s",
                this.newDocument.uri
            )

            // Writing goes to the timestamped new document, so the current document stays
            // untouched until the archive is complete.
            val outputStream = this.context.contentResolver.openOutputStream(
                this.newDocument.uri
            ) ?: throw IOException("Failed to open OutputStream")

            outputStream.use {
                val photoBytes = this.photoData.sourceBytes
                // Raw source bytes are preferred; only without them is a stream opened from the
                // uri or the backup copy.
                val photoStream = if (photoBytes != null) BytesPhotoStream(photoBytes) else openPhotoStream()

                AuthorLogger.trace(
                    "DocumentStorageSaver", "save: using photo bytes stream $photoStream"
                )

                // Uses the edited mask if present, else a mask source sized to the bitmap's width
                // and height; with neither, save fails.
                val maskStream = photoData.mask?.let(::BitmapMaskStream)
                    ?: photoData.bitmap?.let { BitmapMaskSource(it.width, it.height) }
                    ?: error("Required value was null.")

                writeToZip(outputStream, photoStream, maskStream)
                outputStream.flush()
            }

            // Renames run only after the write succeeded and the stream closed, so a failed write
            // leaves the current document under its name.
            renameCurrentDocument()
            renameTempDocumentToCurrent()

            currentDocument?.let {
                AuthorLogger.trace(
                    "DocumentStorageSaver",
                    "save: removing previous file " + it.name
                )
                it.delete()
                currentDocument = null
            }
            if (saved) {
                deleteUri(this@DocumentStorageSaver.photoData.uri ?: error("Required value was null."))
            }

            finished = true
        } catch (t: Exception) {
            // Exceptions never leave save: they are logged and reported, and in debug mode wrapped
            // in Error, which is not an Exception and so escapes this catch.
            AuthorLogger.trace("DocumentStorageSaver", "save: error - ${t.message}")
            t.printStackTrace()

            val error = RuntimeException("Error saving landscape", t)

            if (!AdsState.debugEnabled) {
                ErrorReporter.setCustomKey("photoData", photoData.toString())
                ErrorReporter.logException(error)
            }

            if (AdsState.debugEnabled) {
                throw Error(error)
            }
        }
        // Always null; the new location is left on photoData.landscapeUri instead.
        return null
    }

    private fun resolveDocumentName(customName: String?, saver: DocumentStorageSaver): String {
        return customName?.let { PhotoLandscapeHelper.withLandscapeExtension(it) }
            ?: saver.findCurrentDocument()?.name ?: error("Required value was null.")
    }

    /**
     * The millis prefix keeps the working name, e.g. <millis>_name, apart from the final one; a
     * leftover document with that exact name is deleted first.
     */
    private fun createNewDocument(saver: DocumentStorageSaver): SafDocument {
        val documentName = documentName
        val name = System.currentTimeMillis().toString() + "_" + documentName
        saver.myDirectory.findFile(name)?.delete()
        return saver.myDirectory.createFile(
            "application/yowindow",
            name
        ) ?: throw IOException("Failed to create document $name")
    }
}

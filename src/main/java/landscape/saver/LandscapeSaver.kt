/*
 * Base class for the savers, holding the landscape, log tag, optional custom name, app context and
 * a lazily built PhotoLandscapeHelper. writeToZip writes the shared archive format: landscape.ywlj
 * with the serialized manifest, then photo.jpg and mask.png as stored entries. Subclasses
 * implement save.
 */
package landscape.saver

import runtime.AppRuntime
import android.content.Context
import android.net.Uri
import app.ui.intent.IoUtils
import app.logging2.AuthorLogger
import graphics.mask.StreamSource
import photo2.PhotoLandscapeHelper
import rs.core.file.FileUtils
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.author.ZipLandscapeSaver
import java.io.BufferedOutputStream
import java.io.File
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal abstract class LandscapeSaver(
    protected val landscapeInfo: LandscapeInfo,
    val logTag: String,
    protected val customName: String?
) {
    protected val context: Context = AppRuntime.instance.context
    protected val storage: PhotoLandscapeHelper by lazy { createStorage(this) }

    // When set, the source uri is deleted after a successful save
    var saved: Boolean = false

    @JvmField
    var finished: Boolean = false

    /**
     * Does nothing and returns false unless saved is set. File uris are deleted from the file
     * system, and content uris through the content resolver, where deletion counts only if at
     * least one row was removed; any other scheme returns false.
     */
    protected fun deleteUri(uri: Uri): Boolean {
        if (!saved) return false
        val scheme = uri.scheme ?: ""
        return if (scheme.startsWith("file")) {
            File(uri.path ?: "").delete()
        } else if (scheme.startsWith("content")) {
            context.contentResolver.delete(uri, null, null) > 0
        } else {
            false
        }
    }

    protected fun writeToZip(
        fileOutputStream: OutputStream,
        photoByteStreamProvider: StreamSource,
        maskByteStreamProvider: StreamSource
    ) {
        AuthorLogger.debug(logTag, "writeToZip")
        var output = ZipOutputStream(BufferedOutputStream(fileOutputStream))
        try {
            val stream = output

            // Level 0 turns off compression for deflated entries, here the manifest; photo and
            // mask are stored entries anyway.
            stream.setLevel(0)

            val manifestEntry = ZipEntry("landscape.ywlj")
            stream.putNextEntry(manifestEntry)
            val manifestJson = this.landscapeInfo.manifest.serializeToString()
            FileUtils.writeString(stream, manifestJson)
            stream.flush()

            val crc = CRC32()

            // write photo
            val photoEntry = ZipEntry("photo.jpg")
            // Stored entries need size, compressed size and CRC before putNextEntry, so the whole
            // photo is read into memory and handed with the entry to configureBlobZipEntry.
            photoEntry.setMethod(ZipEntry.STORED)
            val photoStream = checkNotNull(photoByteStreamProvider.openStream())
            val photoBytes = photoStream.use { FileUtils.readBytes(it) }
            ZipLandscapeSaver.configureBlobZipEntry(photoBytes, photoEntry)
            stream.putNextEntry(photoEntry)
            AuthorLogger.debug(this.logTag, "writeToZip: writeToZip photo blob entry %d bytes ...", photoBytes.size)
            ZipLandscapeSaver.writeBlob(stream, photoBytes)

            // write mask
            val maskEntry = ZipEntry("mask.png")
            maskEntry.setMethod(ZipEntry.STORED)
            // A null mask stream ends the write early, leaving an archive with manifest and photo
            // only; the finally block still closes it.
            val maskStream = maskByteStreamProvider.openStream() ?: return

            val maskBytes = maskStream.use { FileUtils.readBytes(it) }
            // The same stored-entry rule is applied by hand: a 4096-byte mask gets size 4096,
            // compressed size 4096 and the CRC32 of those bytes.
            maskEntry.setSize(maskBytes.size.toLong())
            maskEntry.setCompressedSize(maskBytes.size.toLong())
            crc.reset()
            crc.update(maskBytes)
            maskEntry.setCrc(crc.value)
            val zipStream = stream
            zipStream.putNextEntry(maskEntry)
            AuthorLogger.debug(logTag, "writeToZip: writeToZip mask blob entry %d bytes ...", maskBytes.size)
            zipStream.write(maskBytes, 0, maskBytes.size)

            zipStream.flush()
            zipStream.closeEntry()

        } finally {
            // Closing the zip stream writes the central directory and also closes the caller's
            // output stream.
            IoUtils.closeQuietly(output)
        }
        AuthorLogger.debug(logTag, "writeToZip: finished")
    }

    abstract fun save(): String?

    companion object {
        private fun createStorage(saver: LandscapeSaver): PhotoLandscapeHelper = PhotoLandscapeHelper(saver.context)

        /**
         * The card's save of a landscape it has just deleted, while local save is off: what it
         * keeps is shown nowhere, so nothing is written (README).
         */
        fun save(item: app.settings.LandscapeViewItem) {
        }
    }
}

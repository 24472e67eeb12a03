/*
 * Reads single entries from zip files, zip assets and content URIs, and extracts whole archives
 * into a directory. Both entry readers scan the archive in order and take the first entry whose
 * name matches exactly. The text readers return a ZipContent holding the text, or an error, or
 * neither when the entry or stream is missing. readEntryBytes returns raw bytes or null, and unzip
 * returns an RsError, or null when it stops without an error.
 */
package app.zipdownload

import i18n.Localizer
import report.ErrorReporter
import android.net.Uri
import app.ui.intent.IoUtils
import app.util.AppContextHolder
import rs.core.RsError
import rs.core.file.FileRef
import rs.core.file.FileUtils
import rs.core.file.ZipContent
import rs.core.formatStackTrace
import rs.core.p
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

object ZipUtils {

    /**
     * Reads the text of the entry [fileName] from the zip [stream].
     * The stream is always closed afterwards.
     */
    private fun findEntryInStream(stream: InputStream, fileName: String): ZipContent {
        try {
            val zipStream = ZipInputStream(stream)
            var zipEntry = zipStream.nextEntry
            while (zipEntry != null) {
                if (zipEntry.name == fileName) {
                    // Reads only the current entry, because ZipInputStream signals end of stream
                    // at the entry's end.
                    val text = FileUtils.readText(zipStream)
                    return ZipContent(text, null)
                }
                zipStream.closeEntry()
                zipEntry = zipStream.nextEntry
            }
        } catch (e: IOException) {
            return ZipContent(null, RsError("error", Localizer.localize("Error"), e.message))
        } finally {
            // The caller's stream is closed on every path, including the returns above.
            IoUtils.closeQuietly(stream)
        }
        // Neither text nor error means no entry was named fileName.
        return ZipContent(null, null)
    }

    private fun createError(errorCode: String): RsError {
        return RsError("error", Localizer.localize("Error"), errorCode)
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test, and the appended separator
     * keeps "/data/out" from matching "/data/outside/x".
     */
    private fun isInsideDir(dir: File, file: File): Boolean {
        val dirPath = dir.canonicalPath
        val base = if (dirPath.endsWith(File.separator)) dirPath else dirPath + File.separator
        return file.canonicalPath.startsWith(base)
    }

    fun readEntryBytes(zipFile: FileRef, fileName: String): ByteArray? {
        // Null when no stream can be opened.
        val inputStream = zipFile.openStream() ?: return null
        try {
            ZipInputStream(inputStream).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    if (entry.name == fileName) {
                        break
                    }
                    entry = zis.nextEntry
                }
                // Also null when no entry matches; a found entry is read to its end, which may
                // give an empty array.
                if (entry == null) return null
                return zis.readBytes()
            }
        } catch (e: IOException) {
            // I/O errors also give null, so callers can't tell them from a missing entry.
            return null
        }
    }

    fun readEntryFromFile(zipFile: FileRef, fileName: String): ZipContent {
        // Opening errors become an error result here; once the stream is open, findEntryInStream
        // closes it.
        val stream: FileInputStream = try {
            FileInputStream(zipFile.file)
        } catch (e: IOException) {
            return ZipContent(null, RsError("error", Localizer.localize("Error"), e.message))
        } catch (e: SecurityException) {
            return ZipContent(null, RsError("error", Localizer.localize("Error"), e.message))
        }
        return findEntryInStream(stream, fileName)
    }

    fun readEntryFromUri(url: String, @Suppress("SameParameterValue") fileName: String): ZipContent {
        val uri = Uri.parse(url)
        val stream: InputStream?
        try {
            stream = AppContextHolder.getContext().contentResolver.openInputStream(uri)
        } catch (e: IllegalArgumentException) {
            // Only this case is reported to ErrorReporter, with the url attached.
            with(ErrorReporter) {
                putString("url", url)
                report(e)
            }
            return ZipContent(null, RsError("error", Localizer.localize("Error"), e.message))
        } catch (se: SecurityException) {
            var error: RsError? = null
            val details = se.message
            // A message starting with "Permission Denial" maps to the storageAccessDenied code
            // with the message as details; any other SecurityException gets the generic code.
            if (details != null && details.startsWith("Permission Denial")) {
                error = RsError("storageAccessDenied", Localizer.localize("Storage access denied"))
                error.setDetails(details)
            }
            if (error == null) {
                error = RsError("error", Localizer.localize("Error"), details)
            }
            return ZipContent(null, error)
        } catch (e: IOException) {
            return ZipContent(null, RsError("error", Localizer.localize("Error"), e.message))
        } catch (e: IllegalStateException) {
            return ZipContent(null, RsError("error", Localizer.localize("Error"), e.message))
        }
        // openInputStream may give null, which is treated like a missing entry.
        if (stream == null) return ZipContent(null, null)
        return findEntryInStream(stream, fileName)
    }

    fun unzip(zipFile: FileRef, dstDir: FileRef, fileExtractedCallback: (String) -> String?): RsError? {
        // One 8 KiB buffer is reused for every entry.
        val buffer = ByteArray(8 * 1024)
        val zis: ZipInputStream
        try {
            zis = ZipInputStream(BufferedInputStream(FileInputStream(File(zipFile.path))))
        } catch (e: FileNotFoundException) {
            return createError("FileNotFoundException, zipFile=$zipFile")
        }
        try {
            var ze = zis.nextEntry
            while (ze != null) {
                val inFileName = ze.name
                // The callback maps each entry name to an output name under dstDir. Returning null
                // stops extraction at once with the same null result as success, and files already
                // written are kept.
                val outFileName = fileExtractedCallback.invoke(inFileName)
                if (outFileName == null) return null
                val dstFile = FileRef(dstDir.path, outFileName)
                // Names that resolve outside dstDir, such as "../a.txt", are rejected before any
                // file is created.
                if (!isInsideDir(File(dstDir.path), dstFile.file)) {
                    return createError("entry outside of destination, outFileName=$outFileName")
                }
                // Existing files are never overwritten; the first clash aborts extraction.
                if (dstFile.exists()) {
                    return createError("file already exists, outFileName=$outFileName")
                }
                p("unzipping, inFileName=$inFileName, outFileName=$outFileName")
                // The parent folder must already exist; if it doesn't, the FileNotFoundException
                // maps to the FileNotFoundException2 error.
                val fos = FileOutputStream(dstFile.file)
                try {
                    var bytesRead = zis.read(buffer)
                    while (bytesRead != -1) {
                        fos.write(buffer, 0, bytesRead)
                        bytesRead = zis.read(buffer)
                    }
                } finally {
                    // Closed even when copying throws, so no output handle stays open.
                    fos.close()
                }
                ze = zis.nextEntry
            }
            return null
        } catch (e: FileNotFoundException) {
            return createError("FileNotFoundException2, zipFile=$zipFile")
        } catch (e: IOException) {
            return createError(
                """ioException
e...
     ${formatStackTrace(e)}
     """.trimIndent()
            )
        } finally {
            // Runs on every exit, including the early returns inside the loop, so the archive is
            // always closed.
            try {
                zis.close()
            } catch (e: IOException) {
                // closing errors are ignored
            }
        }
    }
}

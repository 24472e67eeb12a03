/*
 * Reads the bytes of one named landscape file from the source that the id and localPath select: a
 * content URL (either a directory or a zip stream), app assets, a zip file, or a plain directory.
 * The constructor picks the mode once, opening a zip file when localPath is a file.
 * openEntryStream opens a stream for a name in that mode, and readFile reads it fully and closes
 * it. openStream holds the stream between open and read so that closeStream or close can release
 * it; close also releases the zip file.
 */
package photo

import android.net.Uri
import app.ui.intent.IoUtils
import app.util.AppContextHolder
import rs.core.RsError
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.storage.UrlContent
import report.ErrorReporter
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Reads photo files from one of four sources: a content URL, app assets, a zip file, or a plain
 * directory given by localPath (the landscape's, read on the caller's thread: the info belongs to its thread).
 */
class PhotoFileHelper(private val landscapeInfo: LandscapeInfo, private val localPath: String? = landscapeInfo.localPath) {
    /**
     * The stream readFile is reading, or null when none is open.
     */
    private var openStream: InputStream? = null

    private var isContentUrl = false
    private var isAssetsUrl = false
    private var zipFile: ZipFile? = null
    private var baseDirectory: File? = null
    /**
     * Name last passed to readFile; deleteFile removes this name.
     */
    private var currentFileName = ""

    init {
        try {
            val landscapeId = landscapeInfo.id
            val infoCompanion = LandscapeInfo
            // Content and assets ids are checked first; only other ids need a non-null localPath.
            when {
                infoCompanion.isContentUrl(landscapeId) -> isContentUrl = true
                infoCompanion.isAssetsUrl(landscapeId) -> isAssetsUrl = true
                else -> {
                    val localPath = checkNotNull(localPath)
                    baseDirectory = File(localPath)
                    @Suppress("UNNECESSARY_NOT_NULL_ASSERTION")
                    if (baseDirectory!!.isFile) {
                        if (!baseDirectory!!.exists()) {
                            throw FileNotFoundException("File NOT found $localPath")
                        }
                        zipFile = ZipFile(baseDirectory!!.absolutePath)
                        baseDirectory = null
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            // Callers see only RsError: a missing file maps to id fileNotFound, and any other IO
            // failure, including a bad archive, maps to error.
            throw RsError("fileNotFound", e.message)
        } catch (e: IOException) {
            throw RsError("error", e.message)
        }
    }

    /**
     * @throws FileNotFoundException or IllegalStateException if the file can't be found
     */
    @Throws(IOException::class)
    private fun openEntryStream(fileName: String): InputStream {
        val context = AppContextHolder.getContext()
        val landscapeId = landscapeInfo.id
        when {
            isContentUrl -> {
                val directory = UrlContent.isDirectory(landscapeId)
                // A directory content URL opens the file directly; otherwise the URL is read as a
                // zip stream.
                if (directory) {
                    return UrlContent.openStreamForFileAtContentUrl(landscapeId, fileName).stream as? InputStream
                        ?: throw FileNotFoundException("Can't open file")
                }
                val input: InputStream? = context.getContentResolver().openInputStream(Uri.parse(landscapeId))
                val zipStream = ZipInputStream(input)
                // move the stream to the entry we want
                try {
                    while (true) {
                        // Scans entries in order; on a match the stream is returned positioned at
                        // that entry's data, so reading it yields only that entry.
                        val entry: ZipEntry = zipStream.getNextEntry() ?: break
                        if (entry.getName() == fileName) {
                            return zipStream
                        }
                    }
                } catch (e: IOException) {
                    IoUtils.closeQuietly(zipStream)
                    throw e
                }
                // No entry matched, so the stream is closed and an IllegalStateException is
                // thrown, which readFile reports and turns into a null result.
                zipStream.close()
                val error = IllegalStateException("should not reach this line, file not found")
                val reporter = ErrorReporter
                reporter.put("contentUrl", landscapeId)
                reporter.put("fileName", fileName)
                throw error
            }
            isAssetsUrl -> {
                // Assets are opened by the path localPath/fileName, e.g. localPath "land" and
                // "photo.jpg" give "land/photo.jpg".
                val url = localPath + "/" + fileName
                return AppContextHolder.getContext().getAssets().open(url)
            }
            zipFile != null -> {
                val zip = requireNotNull(zipFile)
                // A missing entry throws IllegalStateException, which readFile treats as a missing
                // file.
                val entry = checkNotNull(zip.getEntry(fileName)) { "zip entry not found" }
                return zip.getInputStream(entry)
            }
            else -> {
                val file = File(baseDirectory, fileName)
                if (!file.exists()) {
                    // The name is recorded on the reporter before the missing-file error is
                    // thrown.
                    ErrorReporter.setString("fileName", fileName)
                    throw FileNotFoundException("file not found")
                }
                return FileInputStream(file)
            }
        }
    }

    @Throws(IOException::class)
    private fun reopenStream(stream: InputStream, fileName: String): InputStream {
        // Rewinds to the mark when the stream allows it; if reset fails, the stream is closed and
        // the entry is opened again from its start.
        return try {
            stream.reset()
            stream
        } catch (e: IOException) {
            IoUtils.closeQuietly(stream)
            openEntryStream(fileName)
        }
    }

    fun closeStream() {
        IoUtils.closeQuietly(openStream)
        openStream = null
    }

    /** Closes the open stream and the landscape's zip file, if any: the helper is not read again. */
    fun close() {
        closeStream()
        IoUtils.closeQuietly(zipFile)
        zipFile = null
    }

    /**
     * Lazy check: does not check zip entry existence
     */
    fun mayExist(fileName: String): Boolean {
        // Only directory mode checks the disk; in other modes a missing file shows up later, when
        // readFile returns null or throws.
        return when {
            isContentUrl -> true // assumed to exist
            isAssetsUrl -> true // assumed to exist
            zipFile == null -> {
                val localFile = File(baseDirectory, fileName)
                localFile.exists()
            }
            else -> {
                true // zip entry is not checked
            }
        }
    }

    @Throws(RsError::class)
    fun readFile(fileName: String): ByteArray? {
        currentFileName = fileName
        val inputStream: InputStream = try {
            // Streams without mark support are wrapped in BufferedInputStream so that mark and
            // reset work; the stream is then marked at its start and rewound there by
            // reopenStream.
            openEntryStream(fileName)
                .let { if (!it.markSupported()) BufferedInputStream(it) else it }
                .apply {
                    mark(available())
                }
                .let { reopenStream(it, fileName) }
                .also {
                    openStream = it
                }
        } catch (e: FileNotFoundException) {
            // A missing file gives null rather than an error.
            return null
        } catch (e: IllegalArgumentException) {
            // Failures to open, other than a missing file, become RsError with id fileNotFound.
            throw RsError(
                "fileNotFound",
                "Error opening stream for $fileName",
            )

        } catch (e: IllegalStateException) {
            // An entry missing from a zip is reported and read as a missing file.
            ErrorReporter.report(e)
            return null
        } catch (e: IOException) {
            throw RsError("fileNotFound", "Error opening stream for $fileName")
        }

        // The whole stream is read into memory, then closed and cleared, so no stream stays open
        // after readFile returns.
        return inputStream
            ?.let { it.readBytes() }
            .also {
                openStream?.close()
                openStream = null
            }


    }

    fun deleteFile() {
        // Files inside a zip archive are never deleted.
        if (zipFile != null) return
        val file = File(baseDirectory, currentFileName)
        if (file.exists()) {
            file.delete()
        }
    }


}

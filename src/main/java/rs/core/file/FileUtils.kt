package rs.core.file

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Stream and file helpers. The read helpers read a stream to its end and close it.
 */
object FileUtils {
    @JvmStatic
    fun readBytes(stream: InputStream): ByteArray = stream.use { it.readBytes() }

    @JvmStatic
    fun readText(stream: InputStream): String = String(readBytes(stream), Charsets.UTF_8)

    @JvmStatic
    fun writeString(stream: OutputStream, text: String) {
        stream.write(text.toByteArray(Charsets.UTF_8))
        stream.flush()
    }

    /**
     * Copies the stream to its end into [out] and closes the input.
     */
    @JvmStatic
    fun copy(input: InputStream, out: OutputStream) {
        input.use { it.copyTo(out) }
    }

    /**
     * Writes the stream into the file [name] of [dir], making the folder when it is missing.
     * False when writing fails.
     */
    @JvmStatic
    fun writeStream(input: InputStream, dir: File, name: String): Boolean {
        return try {
            if (!dir.isDirectory && !dir.mkdirs()) return false
            FileOutputStream(File(dir, name)).use { copy(input, it) }
            true
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Deletes a file, or a folder with all it holds. True when nothing is left.
     */
    @JvmStatic
    fun deleteDirectory(file: File): Boolean {
        if (file.isDirectory) {
            file.listFiles()?.forEach { deleteDirectory(it) }
        }
        return file.delete() || !file.exists()
    }

    /**
     * A local file path rather than a URL or other text.
     */
    @JvmStatic
    fun isPath(s: String?): Boolean = s != null && (s.startsWith("/") || s.startsWith("file://"))

    @JvmStatic
    fun isImageMimeType(mimeType: String?): Boolean = mimeType != null && mimeType.startsWith("image/")
}

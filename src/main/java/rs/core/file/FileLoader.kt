package rs.core.file

import java.io.File
import java.io.IOException

/**
 * Reads and writes whole files by path.
 */
object FileLoader {
    /**
     * Null when the file is missing or cannot be read.
     */
    @JvmStatic
    fun readText(path: String): String? {
        val stream = FileRef(path).openStream() ?: return null
        return try {
            FileUtils.readText(stream)
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Writes the bytes, making the parent folder when it is missing. False when writing fails.
     */
    @JvmStatic
    fun writeBytes(path: String, data: ByteArray): Boolean {
        return try {
            File(path).parentFile?.mkdirs()
            File(path).writeBytes(data)
            true
        } catch (e: IOException) {
            false
        }
    }
}

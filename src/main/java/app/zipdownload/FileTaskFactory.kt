/*
 * Builds file read and write tasks for a path. The text overload passes the string's UTF-8 bytes
 * to the byte overload.
 */
package app.zipdownload

object FileTaskFactory {
    @JvmField
    val instance = this

    fun createReadTask(path: String): BinaryReadTask {
        return FileReadTask(path)
    }

    fun createWriteTask(path: String, data: ByteArray): BinaryTask {
        return FileWriteTask(path, data)
    }

    fun createWriteTask(path: String, text: String): BinaryTask = createWriteTask(path, text.toByteArray())
}

package app.zipdownload

import app.util.Clock
import rs.core.task.ReloadTask

/**
 * Task that reads a byte payload, such as a file's content; the bytes are there once it has
 * finished.
 */
abstract class BinaryReadTask : ReloadTask(Clock.threadController()) {
    private var bytes: ByteArray? = null

    protected fun complete(bytes: ByteArray?) {
        this.bytes = bytes
    }

    fun data(): ByteArray? = bytes
}

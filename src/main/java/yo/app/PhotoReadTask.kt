package yo.app

import android.net.Uri
import app.util.AppContextHolder
import rs.core.task.ReloadTask
import threading.ThreadPool
import java.io.IOException

/** Reads a picked or captured photo's bytes from its content URI, off the caller's thread. */
class PhotoReadTask(private val uri: Uri) : ReloadTask(ThreadPool.background) {
    @Volatile
    private var bytes: ByteArray? = null

    /** The photo's bytes; null until read, or when the URI could not be read. */
    fun getBytes(): ByteArray? = bytes

    override fun doRun() {
        bytes = try {
            AppContextHolder.getContext().contentResolver.openInputStream(uri)?.use { it.readBytes() }
        } catch (e: IOException) {
            null
        } catch (e: SecurityException) {
            null
        }
    }
}

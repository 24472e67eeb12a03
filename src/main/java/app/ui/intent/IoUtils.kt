package app.ui.intent

import java.io.Closeable
import java.io.IOException

object IoUtils {
    /**
     * Closes the stream, if any; an IOException from close() is dropped.
     */
    @JvmStatic
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            // ignored: the caller is done with the stream
        }
    }
}

/*
 * Copies a successful HTTP response body into a file and reports percentage progress on the main
 * dispatcher. The request runs synchronously. Each pass reads up to DEFAULT_BUFFER_SIZE bytes
 * straight into the sink's own buffer, then emits complete segments to the file. Source and sink
 * are closed in finally blocks.
 */
package app.http.transfer

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okio.buffer
import okio.sink
import rs.core.p

internal suspend fun HttpDownload.DownloadCopier(request: Request, file: File) {
    p("HttpDownload", "performing request $url")
    val response = client().newCall(request).execute()
    p("HttpDownload", "performing response=$response $url")
    // A failing status is closed and turned into an IOException before any file is opened.
    if (!response.isSuccessful) {
        response.close()
        throw IOException("Error response code ${response.code}")
    }
    // A response without a body returns without creating or touching the file.
    val body = response.body ?: return
    val contentLength = body.contentLength()
    val source = body.source()
    try {
        val sink = file.sink().buffer()
        try {
            val sinkBuffer = sink.buffer
            var bytesRead = 0L
            var read = source.read(sinkBuffer, DEFAULT_BUFFER_SIZE.toLong())
            while (read != -1L) {
                sink.emitCompleteSegments()
                bytesRead += read
                // An unknown length comes back as -1, so progress is only reported when the size
                // is declared.
                if (contentLength > 0) {
                    // For example, 5,000 of 20,000 bytes gives 25. The cap holds the value at 100
                    // if more bytes arrive than were declared.
                    val value = (bytesRead * 100 / contentLength).toInt().coerceAtMost(100)
                    withContext(Dispatchers.Main) { reportDownloadProgress(value, this@DownloadCopier) }
                }
                read = source.read(sinkBuffer, DEFAULT_BUFFER_SIZE.toLong())
            }
            sink.flush()
        } finally {
            sink.close()
        }
    } finally {
        source.close()
    }
}

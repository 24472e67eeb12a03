package app.http.transfer

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.ForwardingSink
import okio.ForwardingSource
import okio.buffer

/**
 * The bytes of one upload part: [onWritten] hears the count of each chunk as it is written.
 */
class ProgressRequestBody(
    private val bytes: ByteArray,
    private val onWritten: (Long) -> Unit,
    private val type: MediaType,
) : RequestBody() {
    override fun contentType(): MediaType = type

    override fun contentLength(): Long = bytes.size.toLong()

    override fun writeTo(sink: BufferedSink) {
        var offset = 0
        while (offset < bytes.size) {
            val count = minOf(CHUNK, bytes.size - offset)
            sink.write(bytes, offset, count)
            offset += count
            onWritten(count.toLong())
        }
    }

    private companion object {
        const val CHUNK = 8192
    }
}

/**
 * A request body passed on as it is; [onWritten], when given, hears the count of bytes written.
 */
class TrackedRequestBody(private val body: RequestBody, private val onWritten: ((Long) -> Unit)?) : RequestBody() {
    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val listener = onWritten
        if (listener == null) {
            body.writeTo(sink)
            return
        }
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                listener(byteCount)
            }
        }.buffer()
        body.writeTo(counting)
        counting.flush()
    }
}

/**
 * A response body that reports the percent of its declared length read so far to [onProgress];
 * [type] overrides the body's content type when given.
 */
class ProgressResponseBody(
    private val type: MediaType?,
    private val body: ResponseBody,
    private val onProgress: (Int) -> Unit,
) : ResponseBody() {
    private val source: BufferedSource by lazy {
        object : ForwardingSource(body.source()) {
            var total = 0L

            override fun read(sink: Buffer, byteCount: Long): Long {
                val read = super.read(sink, byteCount)
                if (read != -1L) total += read
                val length = body.contentLength()
                if (length > 0) onProgress((total * 100 / length).toInt().coerceAtMost(100))
                return read
            }
        }.buffer()
    }

    override fun contentType(): MediaType? = type ?: body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun source(): BufferedSource = source
}

/**
 * Logs each start of a transfer.
 */
object TaskLogger {
    fun logStart(url: String, attempt: Int, finishCount: Int, manual: Boolean) {
        rs.core.p("Transfer", "start $url, attempt=$attempt, finished=$finishCount, manual=$manual")
    }
}

/*
 * Sends the request through OkHttp and handles the answer on the task's thread controller. Start
 * and retry both call load(), which enqueues a new call and keeps it for cancel. The callback
 * reads the whole body, closes the response and passes the bytes to onLoaded. onLoaded checks
 * cancellation, status and read error, in that order, before the hooks and the processor run.
 */
package rs.core.net

import app.http.transfer.TransferTask
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import rs.core.RsError

/**
 * An HTTP request run as a task (the name SkyMaskInferenceServerTask imports for
 * CallbackRequestFactory's downloads): a GET, or a POST of [postBody] when one is given. The
 * answer's headers, bytes and content type are kept; its bytes then go to the data processor,
 * whose error fails the task. A failed connection or an error status fails it too.
 */
class Location2(url: String, private val postBody: String? = null) : TransferTask(url) {
    private val client = newClientBuilder().build()
    private var dataProcessor: DataProcessor? = null
    /**
     * Only the latest call is kept, because a retry replaces it.
     */
    private var call: Call? = null

    fun setDataProcessor(processor: DataProcessor) {
        dataProcessor = processor
    }

    override fun doStart() {
        load()
    }

    override fun doRetry(isFromError: Boolean) {
        load()
    }

    override fun doCancel() {
        call?.cancel()
    }

    private fun load() {
        if (isInternetAccessLocked()) {
            errorFinish(RsError("internetAccessLocked", "Update error"))
            return
        }
        val request = Request.Builder().url(url)
        if (postBody != null) request.post(postBody.toRequestBody("text/plain".toMediaType()))
        val c = client.newCall(request.build())
        call = c
        c.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A call stopped by doCancel also ends here, and it must not fail the task.
                if (call.isCanceled()) return
                errorFinishThreadSafe(RsError("noConnection", "No connection", e.message))
            }

            override fun onResponse(call: Call, response: Response) {
                var bytes: ByteArray? = null
                var readError: IOException? = null
                // use closes the response even when the read throws; the error is kept for
                // onLoaded instead of being thrown.
                response.use {
                    try {
                        bytes = response.body?.bytes()
                    } catch (e: IOException) {
                        readError = e
                    }
                }
                threadController.runOnThread { onLoaded(response, bytes, readError) }
            }
        })
    }

    private fun onLoaded(response: Response, bytes: ByteArray?, readError: IOException?) {
        if (isCancelled || isFinished) return
        // Status comes first: a 500 whose body also failed to read ends as an HttpError with code
        // 500.
        if (!response.isSuccessful) {
            errorFinish(HttpError(response.code, "Server error", response.message))
            return
        }
        if (readError != null) {
            errorFinish(RsError("noConnection", "No connection", readError.message))
            return
        }
        // associate keeps only the last value of a header name that is repeated.
        onHeaders(response.headers.associate { it.first to it.second })
        onBody(bytes)
        onContentType(response.body?.contentType()?.toString())
        // A missing body reaches the processor as an empty array.
        val data = bytes ?: ByteArray(0)
        try {
            dataProcessor?.process(data)
        } catch (e: RuntimeException) {
            errorFinish(RsError(e, e.message))
            return
        }
        // The hooks or the processor may have ended the task already.
        if (isRunning && error == null) done()
    }
}

/*
 * Uploads a multipart form over OkHttp and reports one combined progress value for sending the
 * body and receiving the response. load builds one part per form field. File parts are wrapped so
 * their send progress feeds phase 0, and a network interceptor wraps the response body so its read
 * progress feeds phase 1. reportProgress merges both phases and posts the result to
 * progressReporter on the Clock thread. OkHttp callbacks also post their outcomes there. The call
 * is kept in activeCall so doCancel can stop it.
 */
package app.http.transfer

import i18n.Localizer.localize
import report.ErrorReporter
import app.util.Clock
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rs.core.RsError
import rs.core.net.HttpError
import rs.core.p
import rs.core.task.ManualTask as ShowcaseItemSource

class MultipartUploadTask(url: String) : TransferTask(url) {
    private val progressReporter = ShowcaseItemSource()
    private var activeCall: Call? = null
    /**
     * Runs on each network response and wraps its body so reads report download progress.
     */
    private val client: OkHttpClient = newClientBuilder().addNetworkInterceptor { chain ->
        val request = chain.request()
        val response = chain.proceed(request)
        val body = response.body ?: error("Required value was null.")
        response.newBuilder()
            .body(ProgressResponseBody(null, body) { onProgress(it) })
            .build()
    }.build()
    private val totalPhases: Int = 2 // uploading request body + downloading response = [0..100] + [100..200]

    private fun onProgress(progress: Int) {
        p("onProgress(), downloading mask: $progress%")
        reportProgress(progress, 1)
    }

    private fun reportProgress(progressRatio: Int, done: Int) {
        val maxProgress = 100 * totalPhases
        // Upload at 50% gives p = 50, shown as 25. Download at 40% gives p = 140, shown as 70.
        val p = (100 * done + progressRatio).coerceAtMost(maxProgress)
        val progress = (p.toFloat() / maxProgress * 100).toInt()
        Clock.threadController().post {
            progressReporter.progress(progress, 100)
        }
    }

    private fun onUploadProgress(progress: Int) {
        reportProgress(progress, 0)
    }

    /**
     * A cancelled call also fails with an IOException, which is ignored once the task is
     * cancelled. Otherwise connectivity decides which error kind is reported.
     */
    private fun handleIoError(error: IOException) {
        if (isCancelled) {
            return
        }
        if (NetworkMonitor.isConnected()) {
            errorFinish(RsError("loadError", localize("Update error"), error.message))
        } else {
            errorFinish(RsError("noConnection", localize("No connection"), error.message))
        }
    }

    private fun load(manual: Boolean) {
        // Must run on the Clock thread, the same thread doCancel and the posted callbacks use.
        Clock.threadController().checkThread()
        TaskLogger.logStart(url, attempt, finishEventsCount, manual)
        // When access is locked, the task fails before any request is built.
        if (isInternetAccessLocked()) {
            val error = RsError("internetAccessLocked", "Update error")
            error.setKind("InternetAccessLocked")
            errorFinish(error)
            return
        }
        val request: Request
        try {
            // 2) create request
            val multipartBody = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                // Add each field as a form-data part
                formFields().forEach { (key, value) ->
                    when (value) {
                        is String -> addFormDataPart(key, value)
                        is FilePart -> {
                            // Counts only this part's bytes, so each file part reports from 0 to
                            // 100 on its own. The coerceAtLeast(1) prevents division by zero for
                            // an empty file.
                            var bytesSent = 0L
                            val fileName = value.fileName()
                            val bytes = value.bytes()
                            // A content type that cannot be parsed throws here.
                            val type = value.contentType().toMediaTypeOrNull() ?: error("Required value was null.")
                            addFormDataPart(key, fileName, ProgressRequestBody(bytes, { count: Long ->
                                bytesSent += count
                                onUploadProgress((bytesSent * 100 / value.bytes().size.coerceAtLeast(1)).toInt())
                            }, type))
                        }
                        else -> error("Unexpected value type: $value")
                    }
                }
            }.build()
            // A malformed URL makes the builder throw IllegalArgumentException, which is handled
            // below.
            request = Request.Builder().url(url).post(TrackedRequestBody(multipartBody, null)).build()
        } catch (e: IllegalArgumentException) {
            // In case of cannot parse url
            ErrorReporter.setCustomKey("url", url)
            ErrorReporter.logException(e)
            errorFinish(RsError(e, e.message))
            return
        }

        // 3) execute
        val call = client.newCall(request)
        // Stored so that doCancel can cancel the call while it is in flight.
        activeCall = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls back on its own thread, so the handling is posted to the Clock
                // thread.
                Clock.threadController().post {
                    handleIoError(e)
                }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // On an unsuccessful status, the error is posted, the response is closed, and any
                // failure while closing is ignored.
                if (!response.isSuccessful) {
                    val e = HttpError(response.code, localize("Error"), response.message)
                    Clock.threadController().post {
                        errorFinish(e)
                    }
                    try {
                        response.close()
                    } catch (closeError: Throwable) {
                        // ignored
                    }
                    return
                }
                response.use {
                    // If a header name repeats, associate keeps only its last value.
                    onHeaders(response.headers.associate { it.first to it.second })
                    // A body that breaks off midway fails the task as a failed call does.
                    onBody(try { response.body?.byteStream()?.readBytes() } catch (e: IOException) { return onFailure(call, e) })
                    // The content type is read after the body has been consumed. This stays inside
                    // use, which closes the response at the end.
                    onContentType(response.body?.contentType()?.toString())
                    Clock.threadController().post {
                        progressReporter.done()
                    }
                }
            }
        })
    }

    override fun doCancel() {
        Clock.threadController().checkThread()
        // Before the first load, activeCall is null and this does nothing.
        activeCall?.cancel()
    }

    override fun doInit() {
        super.doInit()
        // Registered as a child so its progress and completion count toward this task.
        add(progressReporter)
    }

    override fun doRetry(manual: Boolean) {
        p("AndroidMultipartFormUploadTask.doRetry(), url=$url")
        // A retry builds a fresh request and call through the same path as doStart.
        load(manual)
    }

    override fun doStart() {
        super.doStart()
        load(manual)
    }

    /**
     * Insertion order is kept, so parts are sent in the order their fields were added.
     */
    private val formFields = LinkedHashMap<String, Any>()

    /** The form's fields by name: a String value or a [FilePart]. */
    fun formFields(): MutableMap<String, Any> = formFields

    /** A file sent as one part of the form. */
    class FilePart(private val fileName: String, private val contentType: String, private val bytes: ByteArray) {
        fun fileName(): String = fileName

        fun contentType(): String = contentType

        fun bytes(): ByteArray = bytes
    }

    companion object
}

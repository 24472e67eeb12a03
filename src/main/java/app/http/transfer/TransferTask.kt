package app.http.transfer

import java.util.TreeMap
import okhttp3.OkHttpClient
import rs.core.task.LoadTask

/**
 * An HTTP transfer run as a task: it holds its url and what the server answered (headers, body,
 * content type), counts its attempts and finishes, and runs child tasks as a LoadTask does.
 * Subclasses make the request and hand the answer to onHeaders, onBody and onContentType.
 */
abstract class TransferTask(var url: String) : LoadTask() {
    /** 1 on the first load, one more with each retry. */
    var attempt = 0
        private set

    /** How often the task has finished so far. */
    var finishEventsCount = 0
        private set

    /** The user asked for this transfer himself. */
    var manual = false

    private var responseHeaders: Map<String, String>? = null
    private var responseBytes: ByteArray? = null
    private var contentType: String? = null

    init {
        onStartSignal.add { attempt = 1 }
        onBeforeRetrySignal.add { attempt++ }
        onFinishSignal.add { finishEventsCount++ }
    }

    /** The answer's headers; empty until they came. */
    val headers: Map<String, String>
        get() = responseHeaders ?: emptyMap()

    fun responseHeaders(): Map<String, String>? = responseHeaders

    fun responseBytes(): ByteArray? = responseBytes

    fun contentType(): String? = contentType

    /** Header names are read in any case, as HTTP has them. */
    protected fun onHeaders(value: Map<String, String>) {
        responseHeaders = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER).apply { putAll(value) }
    }

    protected fun onBody(value: ByteArray?) {
        responseBytes = value
    }

    protected fun onContentType(value: String?) {
        contentType = value
    }

    /** The remote config has locked the server access. */
    protected fun isInternetAccessLocked(): Boolean = InternetLockManager.isLocked()

    /** A builder on the shared client, so each transfer may add its own interceptors. */
    protected fun newClientBuilder(): OkHttpClient.Builder = client.newBuilder()

    companion object {
        private val client = OkHttpClient()
    }
}

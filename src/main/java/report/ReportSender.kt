package report

import app.store.CoreModel
import app.util.Clock
import java.io.IOException
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Sends a weather report's values to the report server as an HTTP form post; [listener] hears on
 * the main thread whether the server took it. The server is named nowhere in the app, so its url is
 * a setting ("report_server_url"); while it is unset, no report is sent and each send fails.
 */
class ReportSender {
    var listener: ((Boolean) -> Unit)? = null

    fun send(values: Map<String, String>): Call {
        val url = CoreModel.remoteConfig.findString(URL_KEY)
        if (url.isNullOrEmpty()) {
            finish(false)
            return Call(null)
        }
        val form = FormBody.Builder()
        for ((key, value) in values) form.add(key, value)
        val call = client.newCall(Request.Builder().url(url).post(form.build()).build())
        call.enqueue(object : Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                if (!call.isCanceled()) finish(false)
            }

            override fun onResponse(call: okhttp3.Call, response: Response) {
                response.use { finish(it.isSuccessful) }
            }
        })
        return Call(call)
    }

    private fun finish(success: Boolean) {
        Clock.mainThread().post { listener?.invoke(success) }
    }

    /** A send under way; cancel() drops it and its answer. */
    class Call(private val call: okhttp3.Call?) {
        fun cancel() {
            call?.cancel()
        }
    }

    companion object {
        const val URL_KEY = "report_server_url"
        private val client = OkHttpClient()
    }
}

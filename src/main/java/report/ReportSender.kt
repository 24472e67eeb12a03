package report

import app.server.ServerUrlConfig
import app.util.Clock
import java.io.IOException
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Sends a weather report's values to the app's weather server as an HTTP form post, where its weather
 * requests go (ServerUrlConfig.buildWimoUrl; ReportWeatherWorker adds those requests' own parameters
 * and the client id); [listener] hears on the main thread whether the server took it.
 */
class ReportSender {
    var listener: ((Boolean) -> Unit)? = null

    fun send(values: Map<String, String>): Call {
        val url = ServerUrlConfig.buildWimoUrl(null)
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
        private val client = OkHttpClient()
    }
}

package app.http.transfer

import okhttp3.OkHttpClient

/**
 * A file download over HTTP, which DownloadCopier runs on a coroutine: its url, the client that
 * fetches it and who hears its progress (percent, on the main thread). Nothing starts one yet.
 */
class HttpDownload(val url: String, internal val onProgress: (Int) -> Unit) {
    fun client(): OkHttpClient = client

    companion object {
        private val client = OkHttpClient()
    }
}

internal fun reportDownloadProgress(value: Int, download: HttpDownload) {
    download.onProgress(value)
}

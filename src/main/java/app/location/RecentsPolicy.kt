package app.location

/**
 * How the location infos the app needs get downloaded: each request names the location and the
 * client item (the reason) the server is told.
 */
abstract class RecentsPolicy {
    abstract fun startDownload(locationId: String, clientItem: String)

    /** Requests a fresh info of [locationId] for the reason [clientItem]. */
    fun log(locationId: String, clientItem: String) = startDownload(locationId, clientItem)
}

typealias LocationDownloadQueue = RecentsPolicy

package app.host.startup

import yo.core.location.LocationInfoListener
import yo.host.worker.DownloadLocationInfoWorker

class LocationInfoCallback : LocationInfoListener() {
    /**
     * Each request goes straight to the download worker queue.
     */
    public override fun onRequest(locationId: String, clientItem: String) {
        DownloadLocationInfoWorker.enqueue(locationId, clientItem)
    }
}

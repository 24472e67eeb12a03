/*
 * Forwards each location-info download request to a background worker, keyed by location id and
 * client item.
 */
package app.host.startup

import app.location.RecentsPolicy as LocationInfoListener
import yo.host.worker.DownloadLocationInfoWorker

class LocationInfoCallback : LocationInfoListener() {
    public override fun startDownload(locationId: String, clientItem: String) {
        DownloadLocationInfoWorker.enqueue(locationId, clientItem)
    }
}

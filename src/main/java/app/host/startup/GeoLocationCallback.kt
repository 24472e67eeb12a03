/*
 * Remembers the last location handed to download and schedules a worker to fetch info for its
 * coordinates. A download counts as pending only while the worker is scheduled and a location has
 * been stored.
 */
package app.host.startup

import app.geo.Location as GeoLocation
import app.location.LocationSource as LocationCallback
import yo.host.worker.DownloadGeoLocationInfoWorker

class GeoLocationCallback : LocationCallback() {
    private var location: GeoLocation? = null

    override fun download(location: GeoLocation, isUpdate: Boolean) {
        this.location = location
        DownloadGeoLocationInfoWorker.scheduleDownload(
            location.latitude,
            location.longitude,
            location.altitude,
            location.accuracy,
            "wlid"
        )
    }

    override fun isDownloadPending(): Boolean
        = DownloadGeoLocationInfoWorker.isDownloadScheduled() && this.location != null
}

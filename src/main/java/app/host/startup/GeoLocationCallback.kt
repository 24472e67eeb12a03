package app.host.startup

import app.geo.GeoLocation
import yo.core.location.LocationCallback
import yo.host.worker.DownloadGeoLocationInfoWorker

class GeoLocationCallback : LocationCallback() {
    private var location: GeoLocation? = null

    /**
     * Every fix, updates included, is stored and starts a download of info for its coordinates.
     */
    override fun onLocation(location: GeoLocation, isUpdate: Boolean) {
        this.location = location
        DownloadGeoLocationInfoWorker.enqueue(
            location.latitude,
            location.longitude,
            location.altitude,
            location.accuracy,
            "wlid"
        )
    }

    /**
     * Ready only after a location has arrived and the worker reports ready.
     */
    override val isReady: Boolean
        get() = DownloadGeoLocationInfoWorker.isReady() && this.location != null
}

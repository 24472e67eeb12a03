/*
 * Tracks the device location: a LocationService reports fixes and errors, each fix is compared
 * with the GPS locator's stored coordinates, and a move of more than 500 m hands the fix to the
 * location source for download, while a smaller move answers waiting request tasks with the last
 * known LocationInfo. When a download resolves a place, onLocationKnown updates the locator, the
 * recent-cities list and the visited-id history, then dispatches changeEvent and answers every
 * pending task. Monitoring stays on only while request tasks or requestMonitoring calls are
 * outstanding and the feature flag allows it. setService must be called before any method that
 * goes through getService.
 */
package app.location

import config.FeatureFlags
import app.geo.Location
import app.geo.LocationRequest
import app.geo.LocationService
import app.util.GeoUtils
import app.store.CoreModel
import app.store.StoreType
import time.TimeUtils
import weather.DownloadTask
import app.weather3.WeatherManager
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import util.json.JsonUtils
import rs.core.p
import rs.core.task.TaskResult

class GeoLocationMonitor(private val locationManager: LocationManager2) {
    private var started = false
    private var service: LocationService? = null
    val changeEvent = EventDispatcher<Any?>()
    var lastLocationInfo: LocationInfo? = null
        private set
    private val requestTasks = ArrayList<GeoLocationRequestTask>()

    /**
     * Ordered oldest first; onLocationKnown moves an id to the end and keeps at most 50,
     * readVisitedLocations replaces the whole list and writeVisitedLocations saves it.
     */
    val visitedIds = ArrayList<String>()
    private val locationListener = ChangeListener<Location?> { this@GeoLocationMonitor.handleLocation(checkNotNull(it)) }
    private val errorListener = ChangeListener<RsError> { this@GeoLocationMonitor.handleError(it) }
    private val androidLocationRequestListeners = ChangeListener<Any?> { requestLocationRefresh() }
    /**
     * One-shot request that requestMonitoring starts when the service is not monitoring yet; it is
     * cleared when it finishes, so a later call can start another.
     */
    private var androidLocationRequest: LocationRequest? = null
    /**
     * Raised by requestMonitoring and lowered by releaseMonitoring; any value above zero keeps
     * monitoring wanted.
     */
    private var monitoringRequestCount = 0

    private fun updateMonitoring() {
        // Monitoring is wanted when the feature flag is on and either counter is non-zero, e.g.
        // count 0 with one task gives true, count 0 with no tasks gives false, and a disabled flag
        // gives false whatever the counts.
        val needMonitoring = !(monitoringRequestCount == 0 && requestTasks.size == 0 || !FeatureFlags.isGeoLocationAvailable())
        if (debug) p("GeoLocationMonitor.updateMonitoring(), needMonitoring=" + needMonitoring)
        // Returns early when the service is already in the wanted state, so repeated calls don't
        // restart or stop it.
        if (getService().isMonitoring == needMonitoring) return
        if (!needMonitoring) {
            getService().stopMonitoring()
        } else {
            getService().startMonitoring()
        }
    }

    private fun onAndroidRequestFinish(e: TaskResult) {
        // The field is cleared first so the next requestMonitoring can start a new one-shot
        // request; updateMonitoring then turns continuous monitoring on if the counter or tasks
        // still need it.
        androidLocationRequest = null
        updateMonitoring()
    }

    private fun handleLocation(location: Location) {
        onLocationChange(location)
    }

    private fun requestLocationRefresh() {
        this.locationManager.refresh()
    }

    private fun handleError(error: RsError) {
        notifyTasksError(error)
    }

    private fun logVisitedLocation(id: String, t: DownloadTask, e: TaskResult) {
        val info = LocationRepository.findById(id)
        val name = info?.getName()
        val current = t.record
        val str1 = "vl: $name (${id})" + if (current != null) ", current.downloaded=${TimeUtils.formatTimestamp(current.getDownloadMillis())})" else null

        p(str1)
    }

    fun setService(service: LocationService) {
        // Passing the service already held does nothing, so its listeners are never added twice.
        if (this.service == service) return
        val prevService = this.service
        if (prevService != null) {
            prevService.onLocation.remove(locationListener)
            prevService.onError.remove(errorListener)
            prevService.onRefreshRequest.remove(androidLocationRequestListeners)
            // The old service is detached from all three listeners before disposal, so it can no
            // longer call into this monitor.
            prevService.dispose()
        }
        this.service = service
        service.onLocation.add(locationListener)
        service.onError.add(errorListener)
        service.onRefreshRequest.add(androidLocationRequestListeners)
        locationManager.updateGeoWatching()
    }

    fun rememberCurrentLocation() {
        // Uses whatever id the GPS locator holds; with no id, neither lastLocationInfo nor
        // visitedIds changes.
        val id = locationManager.gpsLocator.locationId
        if (id != null) {
            lastLocationInfo = LocationRepository.findById(id)
            if (!visitedIds.contains(id)) {
                visitedIds.add(id)
            }
        }
    }

    fun writeVisitedLocations(out: MutableList<JsonElement>) {
        for (id in visitedIds) {
            val map = LinkedHashMap<String, JsonElement>()
            JsonUtils.putString(map, "id", id)
            out.add(JsonObject(map))
        }
    }

    fun getService(): LocationService {
        val service = this.service
        if (service == null) throw NullPointerException("locationService is not assigned yet")
        return service
    }

    fun onLocationKnown(lat: Double, lon: Double, alt: Double, acc: Float, locationInfo: LocationInfo) {
        val id = locationInfo.id
        val prevId = -1
        // An id already in the list is removed and added again at the end, so the list stays free
        // of duplicates and ordered by last visit.
        val index = visitedIds.indexOf(id)
        if (index != prevId) {
            visitedIds.removeAt(index)
        }
        visitedIds.add(id)
        // Only one id is added per call, so removing the first entry is enough to keep the list at
        // 50.
        if (visitedIds.size > 50) {
            visitedIds.removeAt(0)
        }
        lastLocationInfo = locationInfo
        if (debug) p("locationInfoKnown(), id=" + id + ", name=" + locationInfo.getName())
        // This check runs after visitedIds and lastLocationInfo have already been updated, so a
        // throw leaves those changes in place.
        if (LocationRepository.findById(id) == null) {
            throw IllegalStateException("LocationInfo is null for locationId=" + id)
        }
        val locator = locationManager.gpsLocator
        locator.setCoordinates(lat, lon)
        locator.altitude = alt
        locator.accuracy = acc
        // cid is the normalized city id of the new location, prevCid the normalized id currently
        // held by the locator, and autoCid the normalized city id resolved from that held id.
        val cid = CityIdResolver.normalizeId(locationManager.resolveCityId(id))
        val prevCid = CityIdResolver.normalizeId(locator.locationId)
        val autoCid = CityIdResolver.normalizeId(locationManager.resolveCityId(locator.locationId))
        p("locationInfoKnown(), lat=" + lat + ", lon=" + lon + ", id=" + id + ", title=" + locationInfo.getName())
        // A city change credits the previous city as recent only if its stay exceeded two hours
        // (7,200,000 ms): first 10:00 and last 12:30 give 2.5 h, so autoCid is added; first 10:00
        // and last 11:00 does not add it. Either way the stay clock restarts now.
        if (autoCid != cid) {
            if (autoCid != null && !TimeUtils.isUnset(locator.firstCityIdTimestamp) && !TimeUtils.isUnset(locator.lastCityIdTimestamp)) {
                val stayDurationMs = locator.lastCityIdTimestamp - locator.firstCityIdTimestamp
                val minStayDurationMs = 2 * 60 * 60 * 1000L
                if (stayDurationMs > minStayDurationMs) {
                    locationManager.addRecent(autoCid)
                }
            }
            locator.firstCityIdTimestamp = TimeUtils.now()
        }
        // The locator id is assigned only when the normalized previous id differs from the new raw
        // id.
        if (prevCid != id) {
            locator.locationId = id
        }
        locator.lastCityIdTimestamp = TimeUtils.now()
        locator.flushChanges()
        changeEvent.dispatch(null)
        // Iterates over a copy because a task that finishes from onLocationResult can call
        // removeTask, which changes requestTasks.
        val tasks = ArrayList(this.requestTasks)
        for (task in tasks) {
            task.onLocationResult(this.lastLocationInfo, null)
        }
    }

    fun removeTask(task: GeoLocationRequestTask?) {
        requestTasks.remove(task)
        updateMonitoring()
    }

    fun addTask(task: GeoLocationRequestTask) {
        requestTasks.add(task)
        if (started) {
            val source = locationManager.locationSource
            checkNotNull(source)
            // A started monitor answers straight away with the cached info when no download is
            // pending; otherwise the task waits for the next result without updateMonitoring being
            // called.
            if (lastLocationInfo != null && !source.isDownloadPending()) {
                task.onLocationResult(lastLocationInfo, null)
                return
            }
            return
        }
        updateMonitoring()
    }

    /**
     * Replaces the history with the ids from the array; entries without an id are skipped and a
     * null array leaves the history empty.
     */
    fun readVisitedLocations(list: JsonArray?) {
        visitedIds.clear()
        if (list != null) {
            var i = 0
            val n = list.size
            while (i < n) {
                val id = JsonUtils.getString(list.get(i), "id")
                if (id != null) {
                    visitedIds.add(id)
                }
                i++
            }
            // With the restored flag set, each id gets a current-weather download whose result is
            // only logged.
            if (visitedRestored) {
                p("visitedLocations read...")
                for (id2 in this.visitedIds) {
                    val c = WeatherManager.buildRequest(id2, "current")
                    val t = DownloadTask(c)
                    t.setOnFinishCallbackFun { this@GeoLocationMonitor.logVisitedLocation(id2, t, it) }
                    t.start()
                }
            }
        }
    }

    fun pauseService() {
        service?.pause()
    }

    fun releaseMonitoring() {
        // Must be paired with an earlier requestMonitoring; calling it with the count already at
        // zero throws.
        check(monitoringRequestCount != 0) { "monitoringRequestCount is 0" }
        monitoringRequestCount--
        updateMonitoring()
    }

    fun resumeService() {
        service?.resume()
    }

    fun requestMonitoring() {
        monitoringRequestCount++
        if (getService().isMonitoring) return
        val androidLocationRequest = androidLocationRequest
        if (androidLocationRequest != null) return
        startAndroidLocationRequest()
    }

    private fun startAndroidLocationRequest() {
        // Only one one-shot request may exist at a time; requestMonitoring avoids this by
        // returning while one is in flight.
        check(androidLocationRequest == null) { "androidLocationRequestTask is already running" }
        val androidLocationRequest = getService().createRequest()
        this.androidLocationRequest = androidLocationRequest
        androidLocationRequest?.onFinishSignal?.add { e -> onAndroidRequestFinish(e) }
        androidLocationRequest?.start()
    }

    private fun onLocationChange(location: Location) {
        if (debug) p("GeoLocationMonitor.locationChange(), " + location.latitude + "," + location.longitude + ", accuracy=" + location.accuracy)
        val locator = locationManager.gpsLocator
        // Decides between downloading a new place and reusing lastLocationInfo.
        val isAway = isSignificantlyAway(locator.latitude, locator.longitude, location)
        if (isAway) p("Significant location-change, " + location.latitude + "," + location.longitude + ", accuracy=" + location.accuracy + ", distance=" + GeoUtils.distance(locator.latitude, locator.longitude, location.latitude, location.longitude))
        val source = locationManager.locationSource
        checkNotNull(source)
        source.isDownloadPending()
        // Staying near the stored point extends the stay in the current city, which
        // onLocationKnown uses for the two-hour recent-city rule.
        if (!isAway) {
            locator.lastCityIdTimestamp = TimeUtils.now()
        }
        if (isAway) {
            source.download(location, false)
        } else {
            val tasks = ArrayList(requestTasks)
            for (task in tasks) {
                task.onLocationResult(lastLocationInfo, null)
            }
        }
    }

    private fun isSignificantlyAway(lat: Double, lon: Double, g: Location): Boolean {
        val cgLat = g.latitude
        val cgLon = g.longitude
        var r = true
        if (!lat.isNaN() && !lon.isNaN()) {
            val distMeters = GeoUtils.distance(lat, lon, cgLat, cgLon)
            // Counts as away when the distance exceeds 500 m, e.g. 600 m gives true and 400 m
            // false; NaN stored coordinates skip the check and return true, so the first fix
            // always downloads.
            r = distMeters > 500.0
            if (debug && !LocationService.debug) {
                val a = if (r) "need download" else "no need to download"
                p(
                    "GoogleGeoLocationMonitor.isSignificantlyAway(), " + a + "\n" +
                        "distance between location and last lastGeoLocation is " + distMeters + " meters")
            }
        }
        return r
    }

    private fun notifyTasksError(e: RsError) {
        // Takes a copy first since each task that finishes with the error can call removeTask.
        val tasks = requestTasks.toTypedArray()
        for (task in tasks) {
            task.onLocationResult(null, e)
        }
    }

    companion object {
        var debug = false
        var active = false
        /**
         * Read by readVisitedLocations to decide whether to log weather for each restored id.
         */
        private var visitedRestored = false
        fun getFusedProviderName(): String {
            // Picks the Huawei fused provider name only for the Huawei store; every other store
            // gets the Google one.
            if (CoreModel.store == StoreType.HUAWEI) return "huawei_fused"
            return "google_fused"
        }

        fun setVisitedRestored(visitedRestored: Boolean) {
            this.visitedRestored = visitedRestored
        }
    }
}

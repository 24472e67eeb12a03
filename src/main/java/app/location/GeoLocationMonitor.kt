package app.location

import config.FeatureFlags
import app.geo.Location
import app.geo.LocationRequest
import app.geo.LocationService
import app.init.AppInitializer
import app.store.CoreModel
import app.store.StoreKind
import time.TimeUtils
import weather.DownloadTask
import app.weather3.WeatherManager
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.event.EventDispatcher
import util.json.JsonUtils
import rs.core.p
import rs.core.task.TaskResult

/**
 * Keeps the location service running while any monitoring request or pending request task exists
 * and the feature flag allows it, and feeds results to the waiting tasks.
 */
class GeoLocationMonitor(private val locationManager: LocationManager2) {
    private var started = false
    private var service: LocationService? = null
    val changeEvent = EventDispatcher<Any?>()
    var lastLocationInfo: LocationInfo? = null
        private set
    private val requestTasks = ArrayList<GeoLocationRequestTask>()

    val visitedIds = ArrayList<String>()
    private val locationListener: (Location?) -> Unit = { this@GeoLocationMonitor.handleLocation(checkNotNull(it)) }
    private val errorListener: (RsError) -> Unit = { this@GeoLocationMonitor.handleError(it) }
    private val androidLocationRequestListeners: () -> Unit = { requestLocationRefresh() }
    private var androidLocationRequest: LocationRequest? = null
    private var monitoringRequestCount = 0

    private fun updateMonitoring() {
        // Monitoring is needed only when the feature flag is on and there is at least one
        // monitoring request or one pending task.
        val needMonitoring = !(monitoringRequestCount == 0 && requestTasks.size == 0 || !FeatureFlags.z())
        if (debug) p("GeoLocationMonitor.updateMonitoring(), needMonitoring=" + needMonitoring)
        // Toggles the service only when its current state differs from the needed one, so repeated
        // calls are cheap.
        if (getService().n() == needMonitoring) return
        if (!needMonitoring) {
            getService().u()
        } else {
            getService().t()
        }
    }

    /**
     * Clears the one-shot request before re-evaluating, so a later requestMonitoring can start a
     * new one.
     */
    private fun onAndroidRequestFinish(e: TaskResult) {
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
        val info = LocationRepository.k(id)
        val name = info?.k()
        val current = t.m()
        // With no current download the conditional yields null, so the logged text ends in "null".
        val str1 = "vl: $name (${id})" + if (current != null) ", current.downloaded=${TimeUtils.formatTimestamp(current.getDownloadMillis())})" else null

        p(str1)
    }

    fun setService(service: LocationService) {
        // Assigning the same service again is a no-op, so listeners are never registered twice.
        if (this.service == service) return
        val prevService = this.service
        // Detaches every listener from the old service before dropping it, so it no longer calls
        // back into this monitor.
        if (prevService != null) {
            prevService.i().y(locationListener)
            prevService.k().y(errorListener)
            prevService.j().x(androidLocationRequestListeners)
            prevService.b()
        }
        this.service = service
        service.i().r(locationListener)
        service.k().r(errorListener)
        service.j().r(androidLocationRequestListeners)
        locationManager.updateGeoWatching()
    }

    fun rememberCurrentLocation() {
        val id = locationManager.getGpsLocator().getLocationId()
        if (id != null) {
            lastLocationInfo = LocationRepository.k(id)
            if (!visitedIds.contains(id)) {
                visitedIds.add(id)
            }
        }
    }

    fun writeVisitedLocations(out: MutableList<JsonObject?>) {
        for (id in visitedIds) {
            val map = LinkedHashMap<String?, JsonElement?>()
            JsonUtils.O(map, "id", id)
            out.add(JsonObject(map))
        }
    }

    /**
     * Throws until setService has been called; every monitoring path relies on this.
     */
    fun getService(): LocationService {
        val service = this.service
        if (service == null) throw NullPointerException("locationService is not assigned yet")
        return service
    }

    fun onLocationKnown(lat: Double, lon: Double, alt: Double, acc: Float, locationInfo: LocationInfo) {
        val id = locationInfo.getId()
        val prevId = -1
        // Moves an already known id to the end, so the list stays ordered from oldest to most
        // recent visit without duplicates.
        val index = visitedIds.indexOf(id)
        if (index != prevId) {
            visitedIds.removeAt(index)
        }
        visitedIds.add(id)
        // Keeps at most 50 ids by dropping the oldest, e.g. adding a 51st new id removes the one
        // at index 0.
        if (visitedIds.size > 50) {
            visitedIds.removeAt(0)
        }
        lastLocationInfo = locationInfo
        if (debug) p("locationInfoKnown(), id=" + id + ", name=" + locationInfo.k())
        // The info must already be in the repository when it is reported; otherwise this throws.
        if (LocationRepository.k(id) == null) {
            throw IllegalStateException("LocationInfo is null for locationId=" + id)
        }
        val locator = locationManager.getGpsLocator()
        locator.setCoordinates(lat, lon)
        locator.setAltitude(alt)
        locator.setAccuracy(acc)
        val cid = CityIdResolver.d(locationManager.R(id))
        val prevCid = CityIdResolver.d(locator.getLocationId())
        // The city id the locator held before this update, compared with the new one to detect a
        // city change.
        val autoCid = CityIdResolver.d(locationManager.R(locator.getLocationId()))
        p("locationInfoKnown(), lat=" + lat + ", lon=" + lon + ", id=" + id + ", title=" + locationInfo.k())
        if (autoCid != cid) {
            // A city is added to recents only when both timestamps are set and the stay exceeded
            // two hours (7,200,000 ms).
            if (autoCid != null && TimeUtils.isUnset(locator.getFirstCityIdTimestamp()) && TimeUtils.isUnset(locator.getLastCityIdTimestamp())) {
                val stayDurationMs = locator.getLastCityIdTimestamp() - locator.getFirstCityIdTimestamp()
                val minStayDurationMs = 2 * 60 * 60 * 1000L
                if (stayDurationMs > minStayDurationMs) {
                    locationManager.addRecent(autoCid)
                }
            }
            // A new city restarts the stay window from now.
            locator.setFirstCityIdTimestamp(TimeUtils.now())
        }
        if (prevCid != id) {
            locator.setLocationId(id)
        }
        locator.setLastCityIdTimestamp(TimeUtils.now())
        locator.flushChanges()
        changeEvent.dispatch(null)
        // Iterates over a copy because a task finishing here calls removeTask, which changes the
        // list.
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
        // Once started, a task gets the cached info right away if no download is in progress, and
        // is otherwise left waiting; monitoring is then not re-evaluated.
        if (started) {
            val source = locationManager.getLocationSource()
            checkNotNull(source)
            if (lastLocationInfo != null && !source!!.b()) {
                task.onLocationResult(lastLocationInfo, null)
                return
            }
            return
        }
        updateMonitoring()
    }

    fun readVisitedLocations(list: JsonArray?) {
        visitedIds.clear()
        if (list != null) {
            var i = 0
            val n = list.size
            while (i < n) {
                val id = JsonUtils.j(list.get(i), "id")
                if (id != null) {
                    visitedIds.add(id)
                }
                i++
            }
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
        service?.q()
    }

    fun releaseMonitoring() {
        // Must be paired with an earlier requestMonitoring; an unmatched call throws instead of
        // letting the count go negative.
        check(monitoringRequestCount != 0) { "monitoringRequestCount is 0" }
        monitoringRequestCount--
        updateMonitoring()
    }

    fun resumeService() {
        service?.r()
    }

    fun requestMonitoring() {
        // When the service is not yet monitoring, starts at most one one-shot location request at
        // a time.
        monitoringRequestCount++
        if (getService().n()) return
        val androidLocationRequest = androidLocationRequest
        if (androidLocationRequest != null) return
        startAndroidLocationRequest()
    }

    private fun startAndroidLocationRequest() {
        check(androidLocationRequest == null) { "androidLocationRequestTask is already running" }
        val androidLocationRequest = getService().a()
        this.androidLocationRequest = androidLocationRequest
        androidLocationRequest?.onFinishSignal?.t { e -> onAndroidRequestFinish(e) }
        androidLocationRequest?.start()
    }

    private fun onLocationChange(location: Location) {
        if (debug) p("GeoLocationMonitor.locationChange(), " + location.c() + "," + location.d() + ", accuracy=" + location.a())
        val locator = locationManager.getGpsLocator()
        // A NaN stored coordinate counts as away, so the first fix always triggers a download.
        val isAway = isSignificantlyAway(locator.getLatitude(), locator.getLongitude(), location)
        if (isAway) p("Significant location-change, " + location.c() + "," + location.d() + ", accuracy=" + location.a() + ", distance=" + AppInitializer.e(locator.getLatitude(), locator.getLongitude(), location.c(), location.d()))
        val source = locationManager.getLocationSource()
        checkNotNull(source)
        source!!.b()
        // A small move keeps the current city and only extends its stay window.
        if (!isAway) {
            locator.setLastCityIdTimestamp(TimeUtils.now())
        }
        if (isAway) {
            // A move of more than 500 m hands the fix to the source to resolve a new location.
            source.a(location, false)
        } else {
            // Iterates over a copy because each result removes its task from the list.
            val tasks = ArrayList(requestTasks)
            for (task in tasks) {
                task.onLocationResult(lastLocationInfo, null)
            }
        }
    }

    private fun isSignificantlyAway(lat: Double, lon: Double, g: Location): Boolean {
        val cgLat = g.c()
        val cgLon = g.d()
        var r = true
        if (!lat.isNaN() && !lon.isNaN()) {
            val distMeters = AppInitializer.e(lat, lon, cgLat, cgLon)
            // 500 m threshold; for example a 400 m move reuses the known location.
            r = distMeters > 500.0
            if (debug && !LocationService.k) {
                val a = if (r) "need download" else "no need to download"
                p(
                    "GoogleGeoLocationMonitor.isSignificantlyAway(), " + a + "\n" +
                        "distance between location and last lastGeoLocation is " + distMeters + " meters")
            }
        }
        return r
    }

    private fun notifyTasksError(e: RsError) {
        // Copied into an array because each failing task removes itself from the list.
        val tasks = requestTasks.toTypedArray()
        for (task in tasks) {
            task.onLocationResult(null, e)
        }
    }

    companion object {
        var debug = false
        private var visitedRestored = false
        fun getFusedProviderName(): String {
            if (CoreModel.store == StoreKind.HUAWEI) return "huawei_fused"
            return "google_fused"
        }

        fun setVisitedRestored(visitedRestored: Boolean) {
            this.visitedRestored = visitedRestored
        }
    }
}

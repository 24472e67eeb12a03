/*
 * Backs a map of weather stations around one location. It downloads the nearby station list,
 * tracks one selected station, fetches current weather for that station and passes navigation or
 * upgrade requests to view callbacks. setArgs must run first, because the location id and
 * coordinates are read from that bundle on every access. requestStationList fills stationsData
 * through parseStations, and selectedStation is resolved against that list, so selecting,
 * refreshing weather and license handling all need a loaded list. Weather results reach
 * weatherData through loadWeather and handleLoadTaskFinish, with at most one download held in
 * weatherTask.
 */
package app.stations

import app.astro.SunCalculator
import app.data.Bundle2
import kotlinx.serialization.json.jsonObject
import i18n.Localizer
import app.location.LocationInfo
import app.location.LocationManager2
import app.location.LocationRepository
import app.location.WeatherStation
import app.server.ServerUrlConfig
import state.CommenterLoadState
import time.TimeUtils
import app.weather3.MomentWeather
import app.weather3.WeatherDownloadTask
import app.weather3.WeatherIconPicker
import app.weather3.WeatherIcons
import app.weather3.WeatherRequest
import app.weather3.WeatherText
import rs.core.analyticsAssert
import rs.core.d
import rs.core.p
import rs.core.event.BooleanProperty
import rs.core.event.Listeners
import util.json.JsonUtils
import rs.core.json.StationListTask
import rs.core.task.TaskResult
import rs.lib.mp.ui.Actor
import yo.lib.mp.model.LicenseManager
import yo.lib.mp.model.YoModel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class StationsMapViewModel : Actor() {
    /**
     * Holds the selected station's weather as loading, success or error; a success can carry a
     * state with a null temperature when the response had no weather object.
     */
    val weatherData = BooleanProperty<CommenterLoadState<WeatherState?>?>(null)
    val stationsData = BooleanProperty<CommenterLoadState<List<StationItem>>?>(null)
    /**
     * Looked up by station id in refreshWeather before any download is started.
     */
    private val weatherCache = HashMap<String, WeatherState>()
    private lateinit var args: Bundle2
    private var weatherTask: WeatherDownloadTask? = null
    /**
     * Read back by parseStations when the list task finishes; cleared only after a successful
     * parse.
     */
    private var pendingStationTask: StationListTask? = null
    private val timeZoneCalculator = SunCalculator()
    /**
     * License flag recorded by checkLicense and compared on its next call to detect a change while
     * a station was pending.
     */
    private var wasUnlimited: Boolean = false
    /**
     * Id of a supported station requested without an unlimited license; checkLicense clears it at
     * the end of every call.
     */
    private var pendingStationId: String? = null
    var locationListener: ((Bundle2) -> Unit)? = null
    var upgradeListener: (() -> Unit)? = null
    var dataListener: ((Any?) -> Unit)? = null
    private var selectedStationId: String? = null
    var loadingListener: ((Boolean) -> Unit)? = null
    var pointSelectListener: ((StationItem, Boolean) -> Unit)? = null
    /**
     * Kept as one field, so loadWeather adds the same function instance to each task.
     */
    private val onLoadTaskFinish: (TaskResult) -> Unit = { e -> handleLoadTaskFinish(e.task as WeatherDownloadTask) }
    private val weatherRecord = MomentWeather()
    private val weatherProcessor = WeatherIconPicker()

    fun setArgs(args: Bundle2) {
        this.args = args
    }

    /**
     * Throws when setArgs was not called (lateinit) or the bundle has no location id.
     */
    private val locationId: String
        get() {
            val id = args.getString("location_id")
            checkNotNull(id)
            return id
        }

    private val locationInfo: LocationInfo
        get() = LocationRepository.requireById(this.locationId)

    private val lat: Double
        get() = args.getDouble("extra_lat")

    private val longitude: Double
        get() = args.getDouble("extra_long")

    private val licenseManager: LicenseManager
        get() = YoModel.licenseManager

    /**
     * Starts a manual list download for the argument coordinates and marks stationsData as
     * loading; the finish listener ignores its result object and reads the task back from
     * pendingStationTask.
     */
    fun requestStationList() {
        val url = buildStationListUrl(this.lat, this.longitude)
        val task = StationListTask(url)
        task.setManual(true)
        task.onFinishSignal.addListener(Listeners.create { _: TaskResult -> parseStations() })
        stationsData.setValue(CommenterLoadState.loading())
        task.start()
        pendingStationTask = task
    }

    fun refreshWeather() {
        // Does nothing without a loaded list and a selected id.
        val selected = this.selectedStation ?: return
        val cached = weatherCache.get(selected.itemId)
        if (cached != null) {
            weatherData.setValue(CommenterLoadState.success(cached))
            return
        }
        // A download already running for this station is awaited; one for another station is
        // cancelled and a new one is started.
        val running = weatherTask
        if (running != null && running.getRequest().stationId == selected.itemId) {
            weatherData.setValue(CommenterLoadState.loading())
        } else {
            cancelLoad()
            loadWeather(selected)
        }
    }

    /**
     * Listeners are removed before cancelling, so the cancelled task never reaches
     * handleLoadTaskFinish.
     */
    fun cancelLoad() {
        val task = weatherTask ?: return
        task.onFinishSignal.removeAll()
        task.cancel()
        weatherTask = null
    }

    /** Clears the selection; returns true if a station was selected. */
    fun handleBack(): Boolean {
        if (this.selectedStation != null) {
            clearSelection()
            return true
        }
        return false
    }

    /**
     * Resolved on each read from the current list, so it is null before a list loads or after a
     * reload that lacks the selected id.
     */
    val selectedStation: StationItem?
        get() {
            val items = stationsData.getValue()?.data ?: return null
            val id = selectedStationId ?: return null
            return items.firstOrNull { it.itemId == id }
        }

    /**
     * Checks the sun position for the current time at this view model's location;
     * buildWeatherState passes the result to the icon picker.
     */
    fun isInRange(): Boolean {
        val info = this.locationInfo
        return isDaytime(TimeUtils.now(), info)
    }

    /**
     * Sets the time on the shared calculator before each query; returns true only when the sun
     * altitude at the location's data source is below zero.
     */
    fun isDaytime(timeUtc: Long, locationInfo: LocationInfo): Boolean {
        val timeZoneCalculator: SunCalculator = timeZoneCalculator
        timeZoneCalculator.setTime(timeUtc)
        return timeZoneCalculator.getSunPosition(locationInfo.dataSource).altitude < 0.0
    }

    fun onStop() {
        clearSelection()
    }

    /**
     * Listeners are told to unmark the point and stop the loading indicator before the id is
     * dropped, because selectedStation needs the id to find the item.
     */
    private fun clearSelection() {
        val selected = this.selectedStation
        if (selected != null) {
            pointSelectListener?.invoke(selected, false)
            loadingListener?.invoke(false)
            selectedStationId = null
        }
    }

    private fun createStationArgs(stationId: String): Bundle2 {
        val bundle = Bundle2()
        bundle.putString("station_id", stationId)
        return bundle
    }

    private fun loadWeather(item: StationItem) {
        d(TAG, "loadWeather: item=$item")
        val stationId = item.itemId
        // Asks for the location's current weather from the station's provider and tags the request
        // with the station id, which refreshWeather compares to decide whether to wait or restart.
        val request = WeatherRequest(this.locationId, "current", item.providerId)
        request.clientItem = "stationsList"
        request.saved = true
        request.stationId = stationId
        val task = WeatherDownloadTask(request)
        task.onFinishSignal.add(onLoadTaskFinish)
        weatherTask = task
        task.start()
    }

    private fun handleLoadTaskFinish(task: WeatherDownloadTask) {
        p(TAG, "handleLoadTaskFinish: ${task.getRequest().abstractId}")
        // A task already cleared by cancelLoad is ignored; otherwise the slot is freed before the
        // result is published.
        if (weatherTask == null) return
        weatherTask = null
        if (!task.isSuccess()) {
            weatherData.setValue(CommenterLoadState.error(null))
            return
        }
        // A successful task is expected to carry json; checkNotNull throws otherwise.
        val obj = (checkNotNull(task.json)).jsonObject
        val weather = JsonUtils.getObject(obj, "weather")
        weatherData.setValue(CommenterLoadState.success(buildWeatherState(weather)))
    }

    private fun buildWeatherState(weather: JsonObject?): WeatherState {
        val result = WeatherState()
        // Defaults for a response without a weather object: no temperature and the unsupported
        // icon.
        result.temperature = null
        result.icon = WeatherIcons.getUnsupported()
        if (weather != null) {
            // weatherRecord and weatherProcessor are reused across calls, so each response
            // overwrites the previous record.
            weatherRecord.updateFromJson(weather)
            result.temperature = WeatherText.formatWeatherTemperature(weatherRecord, false)
            result.icon = weatherProcessor.pickIconAdjusted(weatherRecord, isInRange())
            // A zero update time is only reported to analytics; the state is still returned.
            if (weatherRecord.updateTime.value == 0L) {
                analyticsAssert("StationsListActivity, updateTime is null")
            }
        }
        return result
    }

    private fun parseStations() {
        val task = this.pendingStationTask ?: return
        if (!task.isSuccess()) {
            stationsData.setValue(CommenterLoadState.error(Localizer.translate("Error")))
            return
        }
        val obj = (checkNotNull(task.json)).jsonObject
        // Each id is recorded before its station is parsed, so only the first entry per id is
        // considered, even when WeatherStation.fromJson rejects it; entries without an id all
        // share the same fallback key.
        val seenIds = HashSet<String>()
        val stationElement = JsonUtils.getElement(obj, "station")
        // A single station may come as an object instead of an array
        val stationArray: JsonArray? = when (stationElement) {
            is JsonArray -> stationElement
            null -> null
            else -> JsonArray(listOf(stationElement.jsonObject))
        }
        if (stationArray == null) {
            stationsData.setValue(CommenterLoadState.error(Localizer.translate("Error")))
            return
        }

        val items = ArrayList<StationItem>()
        for (i in 0 until stationArray.size) {
            // The cast throws if an array element is not an object.
            val stationObj = stationArray[i] as JsonObject
            val stationId = JsonUtils.getString(stationObj, "id") ?: ""
            if (seenIds.contains(stationId)) continue
            seenIds.add(stationId)
            val item = parseStation(stationObj)
            val station: WeatherStation? = WeatherStation.fromJson(stationObj)
            // Entries that WeatherStation.fromJson cannot build are left out of the list.
            if (station == null) continue
            item.station = station
            items.add(item)
        }
        stationsData.setValue(CommenterLoadState.success(items))
        pendingStationTask = null
    }


    /**
     * If a station is pending and the unlimited flag differs from the recorded one,
     * onLicenseUpdated runs; otherwise the current flag is recorded. pendingStationId is cleared
     * only afterwards, because onLicenseUpdated looks it up.
     */
    fun checkLicense() {
        val isUnlimited = licenseManager.isUnlimited
        if (pendingStationId != null && isUnlimited != wasUnlimited) {
            onLicenseUpdated(isUnlimited)
        } else {
            wasUnlimited = licenseManager.isUnlimited
        }
        pendingStationId = null
    }

    private fun onLicenseUpdated(unlimited: Boolean) {
        p(TAG, "onLicenseUpdated: nowUnlimited=$unlimited")
        // Only a change to unlimited opens the pending station, and only if that station is still
        // in the loaded list.
        if (!unlimited) return
        val items = stationsData.getValue()?.data ?: return
        val item = items.firstOrNull { it.itemId == pendingStationId } ?: return
        val bundle = createStationArgs(item.itemId)
        locationListener?.invoke(bundle)
    }

    fun onStationRequested(station: StationItem) {
        // Example: a supported station without an unlimited license stores its id and asks for an
        // upgrade, while an unsupported station, or any station under an unlimited license, opens
        // directly.
        if (station.isSupported && !licenseManager.isUnlimited) {
            pendingStationId = station.itemId
            upgradeListener?.invoke()
        } else {
            val bundle = createStationArgs(station.itemId)
            locationListener?.invoke(bundle)
        }
    }

    fun selectStation(stationId: String) {
        p(TAG, "onStationClick: $stationId")
        val items = stationsData.getValue()?.data ?: return
        // Returns silently when no list is loaded, but throws when the id is not in the loaded
        // list.
        val item = checkNotNull(items.firstOrNull { it.itemId == stationId })

        // clear previously selected station
        selectedStationId?.let {
            items.firstOrNull { s -> s.itemId == it }?.let { station -> pointSelectListener?.invoke(station, false) }
        }
        selectedStationId = stationId
        pointSelectListener?.invoke(item, true)
        loadingListener?.invoke(true)
    }

    /**
     * Clears the view callbacks, so later ?.invoke calls on them do nothing.
     */
    override fun onDispose() {
        dataListener = null
        loadingListener = null
        pointSelectListener = null
        upgradeListener = null
        locationListener = null
    }

    companion object {
        private const val TAG = "StationsMapViewModel"
        /**
         * Appends the formatted coordinates, the client id and each extra request parameter to the
         * server base URL; a parameter with a null value is added as a bare key, so {a: "1", b:
         * null} adds "&a=1&b".
         */
        fun buildStationListUrl(lat: Double, longitude: Double): String {
            val builder = StringBuilder(ServerUrlConfig.buildServerUrl(null))
            builder.append("?request=station_list")
            builder.append("&lat=${LocationManager2.formatCoordinate(lat)}")
            builder.append("&lon=${LocationManager2.formatCoordinate(longitude)}")
            builder.append("&output=json&format=2")
            builder.append("&cid=")
            builder.append(ServerUrlConfig.clientId)

            val params = ServerUrlConfig.requestParams
            for (key in params.keys()) {
                val value = params.get(key)
                if (value != null) {
                    builder.append("&")
                    builder.append(key)
                    builder.append("=")
                    builder.append(value)
                } else {
                    builder.append("&")
                    builder.append(key)
                }
            }

            return builder.toString()
        }

        fun parseStation(node: JsonObject): StationItem {
            val id = JsonUtils.getString(node, "id") ?: ""
            val name = JsonUtils.getString(node, "name") ?: ""
            val type = JsonUtils.getString(node, "type") ?: ""
            val distance = JsonUtils.getFloat(node, "distance")
            val providerId = JsonUtils.getString(node, "provider")
            // Stations of type pws or madis are marked not loaded; every other type, including a
            // missing one, is marked loaded.
            val isStandard = type == "pws" || type == "madis"
            val lat = JsonUtils.getDouble(node, "latitude")
            val lon: Double = JsonUtils.getDouble(node, "longitude")

            val displayName = WeatherStation.toDisplayName(name)
            // The provider falls back to metar when the node has none.
            val item = StationItem(id, displayName, providerId ?: "metar", null)
            val shortId = WeatherStation.toShortId(id)

            // The short id is always the summary, but it is added as extra text only when it
            // differs from the display name.
            if (displayName != shortId) {
                item.extra = shortId
            }
            item.summary = shortId
            item.isLoaded = !isStandard
            item.distance = distance
            item.latitude = lat
            item.longitude = lon
            return item
        }

        /**
         * Builds the arguments bundle read by [setArgs].
         */
        fun createLocationArgs(lat: Double, longitude: Double, cityResolvedId: String): Bundle2 {
            // The keys match those read by the lat, longitude and locationId getters.
            val bundle = Bundle2()
            bundle.putDouble("extra_lat", lat)
            bundle.putDouble("extra_long", longitude)
            bundle.putString("location_id", cityResolvedId)
            return bundle
        }
    }
}

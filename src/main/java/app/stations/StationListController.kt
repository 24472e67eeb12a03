/*
 * Loads the weather stations near a city from a JSON station list and fetches current weather for
 * single stations on demand. The city's own station always goes first. loadStations cancels any
 * earlier list task and then starts a JsonTask whose finish event is handled by
 * onStationsListener; with no coordinates it shows only the city's station. Results reach the
 * caller through stations, state and onDataChanged, while selection changes and weather arrivals
 * are reported per item through onClickListener. Weather downloads are tracked in weatherRequests
 * while running, and their results are kept in weatherByStation, so a station with a pending or
 * cached result is not fetched again.
 */
package app.stations

import app.data.Bundle2
import kotlinx.serialization.json.jsonObject
import loading.LoadState
import app.location.LocationInfo
import app.location.LocationRepository
import app.location.WeatherStation as Station
import report.ErrorReporter
import app.time.MathUtils
import time.TimeUtils
import app.weather3.MomentWeather
import app.weather3.WeatherDownloadTask
import app.weather3.WeatherIconPicker
import app.weather3.WeatherIcons
import app.weather3.WeatherRequest
import app.weather3.WeatherText
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.ChangeListener
import rs.core.json.JsonTask
import util.json.JsonUtils
import rs.core.logDebug
import rs.core.logInfo
import rs.core.task.TaskResult

class StationListController(private val arguments: Bundle2) {

    private var loadTask: JsonTask? = null
    private var reloadRequested = false
    private var selectionChanged = false
    var onClickListener: ((StationItem) -> Unit)? = null
    var onDataChanged: (() -> Unit)? = null

    var state: LoadState = LoadState.DEFAULT
    val stations: MutableList<StationItem> = ArrayList()
    private val weatherParser: MomentWeather = MomentWeather()
    private val weatherCache: WeatherIconPicker = WeatherIconPicker()
    private val weatherRequests = HashMap<String?, WeatherDownloadTask>()
    /**
     * Parsed weather per item id; an entry here makes requestWeather skip that item from then on.
     */
    private var weatherByStation: MutableMap<String?, WeatherState?> = LinkedHashMap()
    private var singleFetch = false

    /**
     * Once a change has been seen, selectionChanged stays true, so every later assignment, even of
     * the same id, runs the deselect/select pass again and fires onClickListener for each affected
     * item.
     */
    var selectedStationId: String = ""
        set(value) {
            if (value != field) {
                selectionChanged = true
            }
            if (selectionChanged) {
                for (i in stations.filter { s -> s.isSelected }) {
                    i.isSelected = false
                    onClickListener?.invoke(i)
                }
                val item = stations.firstOrNull { s -> s.itemId == value }
                if (item != null) {
                    item.isSelected = true
                    onClickListener?.invoke(item)
                }
            }
            field = value
        }

    init {
        // The stations list is still empty here, so this assignment fires no click callbacks.
        selectedStationId = city.getStation()?.id ?: ""
        logInfo("StationListController", "init: selectedStationId=$selectedStationId")
    }

    private val onStationsListener: ChangeListener<TaskResult> = object : ChangeListener<TaskResult> {
        override fun onEvent(value: TaskResult) {
            logInfo("StationListController", "onStationsLoadFinish")
            val task = checkNotNull(loadTask)
            val error = task.error
            // When reloadRequested is set, the downloaded result is ignored and fillDemoStations
            // runs before the list is cleared.
            if (reloadRequested) {
                fillDemoStations()
                return
            }
            stations.clear()
            // On error the list ends up holding only the city's own station, and consume() marks
            // the result as handled.
            if (error != null) {
                logInfo("StationListController", ("onLoadFinish(), error..." + error.message).trimIndent())
                value.consume()
                addCurrentStation(stations)
                state = LoadState.ERROR
                onDataChanged?.invoke()
                return
            }
            val finalTask = loadTask
            if (finalTask != null) {
                finalTask.onFinishSignal.removeListener(this)
                loadTask = null
            }
            if (task.isCancelled) {
                return
            }
            val json = checkNotNull(task.json)
            val jo = json.jsonObject
            val idsSet = HashSet<String>()
            // The "station" value may be an array or a single object; a single object is wrapped,
            // so {"station":{...}} becomes a one-element array.
            val element = JsonUtils.getElement(jo, "station")
            var array: JsonArray? = null
            if (element is JsonArray) {
                array = element
            } else if (element != null) {
                val array2 = ArrayList<JsonElement>()
                array2.add(element.jsonObject)
                array = JsonArray(array2)
            }
            // A response without a "station" entry is treated like a load error.
            if (array == null) {
                addCurrentStation(stations)
                state = LoadState.ERROR
                onDataChanged?.invoke()
                return
            }

            // insert current
            val newStations = ArrayList<StationItem>()
            // The city's station is added first with isSelected true, so it stays at index 0 of
            // the final list.
            addCurrentStation(newStations)
            val stationId = selectedStationId
            val selected: StationItem? = newStations.firstOrNull { s -> s.itemId == stationId }

            // copy others, skipping repeated station ids
            var currentStation: Station? = null
            if (selected != null) {
                currentStation = selected.station
            }
            // Ids are recorded before parsing, so for ids [A, B, A] only the first A is
            // considered; entries without an id share the empty key, and only the first of them is
            // parsed.
            for (i in array.indices) {
                val jsonStation = array[i] as JsonObject
                val id = JsonUtils.getString(jsonStation, "id") ?: ""
                if (idsSet.contains(id)) {
                    continue
                }
                idsSet.add(id)
                val si = StationsMapViewModel.parseStation(jsonStation)
                val station = Station.fromJson(jsonStation)
                if (station == null) {
                    continue
                }
                // An entry for the already listed current station refreshes that item's station
                // instead of adding a second row.
                if (selected != null && currentStation != null && currentStation.id == station.id) {
                    selected.station = station
                } else {
                    si.station = station
                    newStations.add(si)
                }
            }

            // push stations
            stations.addAll(newStations)
            logInfo("StationListController", "onStationsLoadFinish: stations " + newStations.size)
            state = LoadState.SUCCESS
            onDataChanged?.invoke()
        }
    }

    /**
     * Resolved on every access; requireById and the checkNotNull on the city id fail when the
     * arguments lack a usable id.
     */
    private val city: LocationInfo
        get() = LocationRepository.requireById(cityId)

    private val isNight: Boolean
        get() = arguments.getBoolean(EXTRA_IS_NIGHT, false)

    private val cityId: String
        get() = checkNotNull(arguments
            .getString(EXTRA_CITY_RESOLVED_ID))

    /**
     * NaN is the marker for a missing coordinate, which loadStations checks before building the
     * list URL.
     */
    private val latitude: Double
        get() = arguments.getDouble(EXTRA_LATITUDE,
            Double.NaN
        )

    private val longitude: Double
        get() = arguments.getDouble(EXTRA_LONGITUDE,
            Double.NaN
        )

    fun requestWeather(item: StationItem) {
        if (weatherByStation.containsKey(item.itemId)) {
            return
        }
        if (weatherRequests.containsKey(item.itemId)) {
            return
        }
        // With singleFetch set, only the first fetch ever made is allowed, whether it is still
        // running or already cached.
        if (singleFetch && (!weatherByStation.isEmpty() || !weatherRequests.isEmpty())) {
            return
        }
        loadWeather(item)
    }

    private fun loadFromLocation() {
        val url = StationsMapViewModel.buildStationListUrl(latitude, longitude)
        val task = JsonTask(url)
        task.manual = true
        task.onFinishSignal.addListener(onStationsListener)
        state = LoadState.PROGRESS
        onDataChanged?.invoke()
        task.start()
        // loadTask is assigned after start, and the listener reads it back with checkNotNull.
        loadTask = task
    }

    fun loadStations() {
        logInfo("StationListController", "loadStationsAsync")
        // Removing the listener first keeps the cancelled task's finish event from reaching
        // onStationsListener and clearing the new list.
        if (loadTask != null) {
            // The old task is detached from onStationsListener before it is cancelled.
            loadTask!!.onFinishSignal.removeListener(onStationsListener)
            loadTask!!.cancel()
        }
        stations.clear()

        if (!latitude.isNaN() && !longitude.isNaN()) {
            loadFromLocation()
        } else {
            logInfo("StationListController", "loadStationsAsync: invalid lat and lan")
            addCurrentStation(stations)
            state = LoadState.SUCCESS
            onDataChanged?.invoke()
        }
    }

    /**
     * Drops both callbacks so that later task completions notify no one.
     */
    fun clearListeners() {
        this.onDataChanged = null
        this.onClickListener = null
    }

    /**
     * Targets stations[0] (the city's station when present) unless cacheKey is non-empty and an
     * item with a matching station id exists; callers must ensure the list is not empty.
     */
    private fun applyWeather(
        cacheKey: String?,
        stationId: String,
        wJson: JsonObject?
    ) {
        var current = stations[0]
        if (!cacheKey.isNullOrEmpty()) {
            val station = stations.firstOrNull { s -> s.station?.id == stationId }
            if (station != null) {
                current = station
            }
        }

        var state: WeatherState? = null
        state = WeatherState()
        // These defaults remain when wJson is null: no temperature and the unsupported icon.
        state!!.temperature = null
        state!!.icon = WeatherIcons.getUnsupported()
        if (wJson != null) {
            weatherParser.updateFromJson(wJson)
            state!!.temperature = WeatherText.formatWeatherTemperature(weatherParser, false)
            state!!.icon = weatherCache.pickIconAdjusted(weatherParser, isNight)
            val time = weatherParser.updateTime.millis
            if (time == 0L) {
                ErrorReporter.report(IllegalStateException("StationsListActivity, updateTime is null"))
            } else {
                // For data updated 90 minutes ago, age is 5,400,000 ms, ageSeconds is 5400, and
                // isUpdated becomes true because the age exceeds one hour.
                val age = TimeUtils.now() - time
                val ageSeconds = age / 1000
                current.description = (MathUtils.formatDuration(ageSeconds))
                // older than one hour
                val isUpdated = age > 3600000L
                current.isUpdated = isUpdated
            }
        }
        current.weather = state
        // Stored under itemId, the same key requestWeather checks, so this item is not requested
        // again.
        weatherByStation[current.itemId] = state
        val success = wJson != null
        logDebug("StationListController", "onWeatherLoaded: $current, success=$success")
    }

    /**
     * A result whose key is no longer in weatherRequests is ignored; onClickListener is invoked
     * afterwards so the item can be redrawn with its weather.
     */
    private fun onWeatherLoadFinish(
        task: WeatherDownloadTask,
        item: StationItem
    ) {
        val request = task.getRequest()
        var key = request.stationId
        if (key == null) {
            key = ""
        }
        if (!weatherRequests.containsKey(key)) {
            return
        }
        // With an empty list the result is dropped; the in-flight entry is removed so the
        // station can be requested again.
        weatherRequests.remove(key)
        if (stations.size == 0) {
            return
        }
        if (!task.isSuccess()) {
            // checkNotNull fails when the request was made without a station id, which happens
            // when the item id was null or empty.
            applyWeather(request.getCacheKeyField(), checkNotNull(request.stationId), null)
            onClickListener?.invoke(item)
            return
        }
        val json = checkNotNull(task.json)
        // A missing "weather" object yields null and is shown the same way as a failed download.
        val dataPart = JsonUtils.getObject(json.jsonObject, "weather")
        applyWeather(request.getCacheKeyField(), checkNotNull(request.stationId), dataPart)
        onClickListener?.invoke(item)
    }

    /**
     * The request is for the city's "current" weather from the item's provider; stationId is set
     * only for a non-empty item id.
     */
    private fun loadWeather(item: StationItem) {
        logDebug("StationListController", "loadWeather: item=$item")
        val stationId = item.itemId
        val key = stationId ?: ""
        if (weatherRequests.containsKey(key)) {
            return
        }
        val providerId = item.providerId
        val request = WeatherRequest(cityId, "current", providerId)
        request.clientItem = "stationsList"
        request.saved = true
        if (stationId != null && !stationId.isEmpty()) {
            request.stationId = stationId
        }
        val task = WeatherDownloadTask(request)
        // addOnce runs the handler for a single finish event only.
        task.onFinishSignal.addOnce {
            onWeatherLoadFinish(task, item)
        }
        // The task is registered before start, so the finish handler finds its key.
        weatherRequests[key] = task
        task.start()
    }

    /**
     * Adds nothing when the city has no station. The provider falls back to "metar", the summary
     * shows lookupId unless it equals the name, and PWS or MADIS stations start with isLoaded
     * false.
     */
    private fun addCurrentStation(items: MutableList<StationItem>) {
        val station = city.getStation() ?: return
        var providerId = city.getProviderIdFor("current")
        if (providerId == null) {
            providerId = "metar"
        }
        val name = station.name
        var extra: String? = station.lookupId
        if (name == extra) {
            extra = ""
        }
        val id = checkNotNull(station.id)
        val item = StationItem(id, name ?: "", providerId, station)
        item.summary = extra ?: ""
        item.isSelected = true
        item.isLoaded = !station.isPwsOrMadis()
        item.distance = station.distance
        items.add(item)
    }

    /**
     * Builds ten placeholder items, id-1 to id-10, each on a station parsed from an empty JSON
     * object, then reports SUCCESS.
     */
    private fun fillDemoStations() {
        val items = ArrayList<StationItem>()
        for (i in 1..10) {
            val id = "id-$i"
            val name = "name-$i"
            val providerId = "provider-$i"
            val station: Station = checkNotNull(Station.fromJson(JsonObject(mapOf())))
            val item = StationItem(id, name, providerId, station)
            item.summary = "summary-$i"
            items.add(item)
        }
        state = LoadState.SUCCESS
        onDataChanged?.invoke()
    }

    /**
     * Argument keys read from the Bundle2 passed to the constructor.
     */
    companion object {
        private const val EXTRA_IS_NIGHT = "extraIsNight"
        private const val EXTRA_CITY_RESOLVED_ID = "extraCityResolvedId"
        private const val EXTRA_LATITUDE = "extraLatitudeId"
        private const val EXTRA_LONGITUDE = "extraLongitudeId"
    }

}

/*
 * Keeps the app-wide weather state in one singleton: the user's provider choice for "current" and
 * "forecast" requests, the weather tasks in flight, the weather cache, alerts and a short log of
 * recent successful downloads. Requests come from buildRequestWithProvider, which gets its
 * provider from providerForLocation; that method falls back from the location's own provider to
 * stored ids, then to the first-home selection, and turns "nws" forecasts outside the United
 * States into "yrno". Most methods first call Clock.threadController().checkThread(), and
 * loadingTasks and recentRequests are plain lists with no locking, so callers stay on that one
 * thread. State changes call markChanged and then notifyChanged, which fires changeEvent once per
 * marked change. restoreState and saveState use the same JSON keys.
 */
package app.weather3

import app.util.BuildFlags as BuildOptions
import app.util.Clock
import kotlinx.serialization.json.jsonObject
import app.location.CityIdResolver
import app.location.LocationInfoCache
import report.ErrorReporter
import app.store.CoreModel
import time.TimeUtils
import app.util.CacheBuster
import app.util.GeoUtils
import android.net.Uri
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.file.FileLoader
import rs.core.file.StoragePaths
import util.json.JsonUtils
import rs.core.p
import rs.core.severe
import rs.core.task.Task
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.core.task.TaskStartEvent
import app.weather3.WeatherCache as UserWeather
import weather.WeatherCache
import weather.DownloadTask as WeatherCacheLoadTask
import weather.WeatherCacheRecord

object WeatherManager {
    // The geonames id of the United States, where the nws provider serves forecasts
    private const val US_COUNTRY_ID = "6252001"

    /**
     * Compared with each call's transientKey, and the transient-search log lines are printed only
     * when the two match. Two nulls also match, so a call without a key logs while transientId is
     * unset.
     */
    var transientId: String? = null

    /**
     * While false, providerOrDefault and hasProviderFor ignore firstHomeProviders entirely.
     */
    @JvmField
    var externalEnabled: Boolean = false

    /**
     * Dirty flag set by markChanged and cleared by notifyChanged, so several changes made before
     * one notify produce a single changeEvent dispatch.
     */
    private var changed = false
    /**
     * The user's stored choice for "current" requests. Null means the default, as set by
     * setRequestProvider("default") or by restoreState reading an empty string.
     */
    private var currentProviderId: String? = null
    private var forecastProviderId: String? = null
    /**
     * Replaced only by initFirstHomeProviders or restoreState. restoreState stores whatever
     * ProviderSelection.create returns for the saved object.
     */
    var firstHomeProviders: ProviderSelection? = null
        private set

    /**
     * startTask dispatches this after adding the task to loadingTasks, so listeners already see
     * the task through findTask.
     */
    val taskLaunchEvent = EventDispatcher<TaskStartEvent>()

    @JvmField
    var changeEvent = EventDispatcher<Any?>()

    /** The providers' state changed (the same event as changeEvent); options save it, forecasts reload. */
    val forecastChangedEvent get() = changeEvent

    /**
     * onWeatherTaskFinish dispatches this only for tasks that were not cancelled.
     */
    @JvmField
    var taskFinishedEvent = EventDispatcher<TaskResult>()

    /**
     * Tasks in flight: startTask adds them, onWeatherTaskFinish removes them, and findTask
     * searches them so an identical load can be detected.
     */
    private val loadingTasks = ArrayList<WeatherLoadTask>()
    /**
     * Computed once, when the object is first used. The same folder backs the WeatherCache, and
     * start() reads user_weather.json from it.
     */
    val weatherDir = StoragePaths.cacheRoot() + "/weather"
    private val weatherCache = WeatherCache(weatherDir)

    // The weather the user reported, kept in the cache folder as user_weather.json
    @JvmField
    val userWeather = UserWeather()

    @JvmField
    val settings = WeatherSettings()

    /**
     * Not reassigned in this object. resolveLocationProvider uses it only for US forecasts that
     * have no other provider.
     */
    private var defaultProvider = "nws"
    /**
     * Keys and times of successful downloads. recordTaskResult adds and removes entries, and
     * checkDuplicateRequest drops entries older than one minute.
     */
    private val recentRequests = ArrayList<RecentRequest>()
    private val alertsManager = WeatherLoadHandler()

    // Maximum distance between a geo-location and the selected location for transient weather
    var transientRadius: Long = 30000L
        set(value) {
            // Writes must come from the thread that Clock.threadController() checks; assigning the current
            // value does nothing.
            Clock.threadController().checkThread()
            if (field == value) return
            field = value
        }

    /**
     * url holds the normalized key built through CacheBuster, not the raw URL. citem is the raw
     * query value and is kept only for error reports.
     */
    class RecentRequest {
        var timestamp: Long = 0L
        var url: String? = null
        var citem: String? = null
    }

    /**
     * On any settings change it schedules cache revalidation and then fires changeEvent through
     * markChanged and notifyChanged.
     */
    private val settingsChangeListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        fun onChanged(value: WeatherSettings) {
            getWeatherCache().scheduleValidate()
            markChanged()
            notifyChanged()
        }

        // The cast assumes settings.onChange delivers only WeatherSettings; any other value throws
        // ClassCastException.
        override fun onEvent(o: Any?) {
            return onChanged(o as WeatherSettings)
        }
    }

    val alertStorage = WeatherAlerts()

    /**
     * Runs when the object is first used. Alert changes reach listeners through the same
     * changeEvent as provider changes.
     */
    init {
        settings.onChange.addListener(settingsChangeListener)
        alertStorage.changeEvent.add { onAlertInfosChange(null) }
    }

    @JvmField
    val providerOrder = arrayOf("metar", "foreca-nowcasting", "foreca", "yrno", "owm")

    @JvmField
    val firstHomeProviderOrder = arrayOf("yrno", "foreca", "owm")

    @JvmField
    val fallbackProviderOrder = arrayOf("yrno", "foreca", "owm")

    /**
     * Built lazily on the first lookup. Six ids are mapped, "nws" among them.
     */
    private val providerNames: HashMap<String, String> by lazy { buildProviderNames() }

    private val shortProviderNames: HashMap<String, String> by lazy { buildShortProviderNames() }

    @JvmStatic
    fun shortProviderName(id: String): String? {
        // Falls back to the full name. For example, "owm" gives "OWM", "yrno" has no short entry
        // and gives "met.no", and an unknown id gives null.
        var name = shortProviderNames[id]
        if (name == null) return providerName(id)
        return name
    }

    @JvmStatic
    fun hasPendingTask(
        abstractId: String,
        requestId: String,
        providerId: String?,
        forceRefresh: Boolean
    ): Boolean {
        // True when findTask matches a task on resolved location, request type, cache key and
        // forceRefresh.
        Clock.threadController().checkThread()
        val existingTask = findTask(abstractId, requestId, providerId, forceRefresh)
        return existingTask != null
    }

    private fun onAlertInfosChange(value: Any?) {
        markChanged()
        notifyChanged()
    }

    private fun buildProviderNames(): HashMap<String, String> {
        var res = HashMap<String, String>()
        res.put("metar", "METAR")
        res.put("yrno", "met.no")
        res.put("owm", "Open Weather Map")
        res.put("nws", "National Weather Service")
        res.put("foreca", "Foreca")
        res.put("foreca-nowcasting", "Nowcasting")
        return res
    }

    private fun buildShortProviderNames(): HashMap<String, String> {
        var res = HashMap<String, String>()
        res.put("owm", "OWM")
        res.put("nws", "NWS")
        return res
    }

    @JvmStatic
    fun providerOrDefault(requestId: String): String {
        // The first-home selection counts only while externalEnabled is true and it returns an id
        // for this request. Otherwise the fixed defaults apply: "metar" for "current" and "yrno"
        // for any other request.
        if (externalEnabled) {
            var res = firstHomeProviders?.getProviderId(requestId)
            if ((res != null)) return res
        }
        return defaultProviderId(requestId)
    }

    @JvmStatic
    fun resolveProvider(requestId: String): String {
        Clock.threadController().checkThread()
        // A stored choice wins. For example, "forecast" with forecastProviderId null and
        // externalEnabled false gives "yrno". "nowcasting" always gives "foreca-nowcasting", and
        // any other requestId throws inside getStoredProviderId.
        val stored = getStoredProviderId(requestId)
        return stored ?: providerOrDefault(requestId)
    }

    @JvmStatic
    fun setRequestProvider(
        requestId: String,
        inputId: String
    ) {
        // Empty ids are rejected before the mapping below. "default" maps to null, which means
        // "use the default provider".
        require(inputId != "") { "id cannot be an empty String" }
        var id: String? = if ((inputId == "default")) {
            null
        } else if ((inputId == "")) {
            null
        } else {
            inputId
        }
        Clock.threadController().checkThread()
        // Only "current" and "forecast" can be stored; "nowcasting" and any other id throw.
        // Assigning the value already held returns early, so no change event fires.
        if (requestId == "current") {
            if ((currentProviderId == id)) {
                return
            }
            currentProviderId = id
        } else if (requestId == "forecast") {
            if ((forecastProviderId == id)) {
                return
            }
            forecastProviderId = id
        } else {
            throw IllegalArgumentException("Unexpected requestId=${requestId}")
        }
        // markChanged must come first, because notifyChanged dispatches nothing while the flag is
        // false.
        markChanged()
        notifyChanged()
    }

    // Sanity checks of a downloaded weather response; returns false when the response has no weather
    private fun validateResponse(task: WeatherDownloadTask): Boolean {
        // A failed download counts as valid here, so recordTaskResult still passes it to the cache
        // and runs its error branch. A successful response without a "weather" object is reported
        // with its json, body and url attached. It throws in debug builds and otherwise returns
        // false, so recordTaskResult skips it.
        if (!task.isSuccess()) return true
        var json = (checkNotNull(task.json)).jsonObject
        var weatherObj = JsonUtils.getJsonObject(json, "weather")
        if (weatherObj == null) {
            ErrorReporter.put("json", json.toString())
            ErrorReporter.put("response.data", task.responseBody)
            ErrorReporter.put("url", task.url)
            var exception = IllegalStateException("weather is null")
            if (BuildOptions.isDebug) throw exception
            ErrorReporter.report(exception)
            return false
        }
        val url = task.url
        // In debug builds only, each forecast interval's cloud value must be one of five known
        // words and each precipitation intensity one of four. Any other value throws with the URL,
        // while missing values (null) pass.
        if (BuildOptions.isDebug && "forecast" == task.getRequest().requestId) {
            var intervals = JsonUtils.getJsonObject(weatherObj, "intervals")
            var intervalsArray = JsonUtils.getArray(intervals, "interval")
            if (intervalsArray != null) {
                for (element in intervalsArray) {
                    var interval = element as JsonObject
                    var cloudsObj = JsonUtils.getJsonObject(interval, "sky/clouds")
                    var clouds = JsonUtils.getString(cloudsObj, "value")
                    if (clouds != null
                        && clouds != "clear"
                        && clouds != "fair"
                        && clouds != "partlyCloudy"
                        && clouds != "mostlyCloudy"
                        && clouds != "overcast"
                    ) {
                        var message = "unexpected cloud value, value=\"${clouds}\"\nurl=${url}"
                        throw RuntimeException(message)
                    }

                    var precipitationObj = JsonUtils.getJsonObject(interval, "sky/precipitation")
                    var precipitation = if ((precipitationObj != null))
                        JsonUtils.getString(precipitationObj, "intensity")
                    else
                        null
                    if (precipitation != null
                        && precipitation != "unknown"
                        && precipitation != "heavy"
                        && precipitation != "regular"
                        && precipitation != "light"
                    ) {
                        var message = "unexpected intensity value, value=\"${precipitation}\"\nurl=${url}"
                        throw RuntimeException(message)
                    }
                }
            }
        }
        return true
    }

    private fun checkDuplicateRequest(url: String) {
        // The key is built the same way as in recordTaskResult, so entries from there compare
        // equal here.
        var citem = Uri.parse(url).getQueryParameter("citem")
        var normalized = CacheBuster.normalize(url)
        var key = CacheBuster.withParam(normalized, "citem")
        var gmtNow = TimeUtils.now()
        // A single pass both prunes and matches. Entries older than 60000 ms are removed, so one
        // recorded 61 s ago is dropped silently while one recorded 45 s ago with the same key is
        // reported. Each matching entry produces its own report. Keys containing "manual" are
        // never reported, and nothing here stops the request.
        var iterator = recentRequests.iterator()
        while (iterator.hasNext()) {
            var it = iterator.next()
            var dt = gmtNow - it.timestamp
            if (dt > 60000L) {
                iterator.remove()
                continue
            }
            if ((key != it.url || key.indexOf("manual") != -1)) {
                continue
            }
            var timeText = TimeUtils.formatTimestamp(it.timestamp)
            ErrorReporter.put("prev.timestamp", timeText)
            ErrorReporter.put("prev.url", it.url)
            ErrorReporter.put("prev.citem", it.citem)
            ErrorReporter.put("url", key)
            ErrorReporter.put("citem", citem)
            timeText = TimeUtils.formatTimestamp(gmtNow)
            ErrorReporter.put("gmtNow", timeText)
            var exception = IllegalStateException("WeatherManager duplicate successful requests within 1 minute")
            ErrorReporter.report(exception)
        }
    }

    // Walks the geo-locations from the given index down, looking for cached weather inside the transient radius
    private fun tryLoadCachedWeather(
        requestId: String,
        i: Int,
        transientKey: String?,
        callback: (WeatherCacheRecord?) -> Unit
    ) {
        // The search ends with null once i reaches -1. Each step loads the cached record for
        // visitedIds[i] asynchronously and measures the distance from that location to the
        // selected location. The result is then: outside the radius gives null and stops the
        // search; a current record with weather is returned; otherwise the search recurses to i-1
        // and onTransientLoaded picks between this record and the older result.
        Clock.threadController().checkThread()
        var res = CoreModel.locationManager.geoWatcher.visitedIds
        if (i == -1) {
            callback.invoke(null)
            return
        }
        // Assumes i is below the list size; loadWeather starts at size - 1.
        var value = res[i]
        val loc = LocationInfoCache.findById(value)
        // A location missing from LocationInfoCache ends the whole search with null; it does not
        // skip to the next index.
        if (loc == null) {
            callback.invoke(null)
            return
        }
        val request = buildRequest(value, requestId)
        val task = WeatherCacheLoadTask(request)
        task.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskResult) {
                val record = task.record
                var point = loc.getServer().earthPosition
                // The selected location must resolve and be cached, otherwise checkNotNull throws
                // inside the finish callback.
                val selectedId = checkNotNull(CoreModel.locationManager.resolveId(CoreModel.locationManager.selectedId))
                val selectedLoc = checkNotNull(LocationInfoCache.findById(selectedId)) {
                    "${selectedId} not found in LocationInfoCache"
                }
                var point2 = selectedLoc.getServer().earthPosition
                var distance = GeoUtils.distance(
                    point.latitude,
                    point.longitude,
                    point2.latitude,
                    point2.longitude
                )
                // With the default radius of 30000, a distance of 12000 is inside and 45000 is
                // outside. The log below divides the distance by 1000.
                var insideRadius = distance < transientRadius.toDouble()
                var isUpdated = if ((record != null)) {
                    record.isUpdatedNow()
                } else {
                    false
                }
                var hasWeather = if ((record != null)) {
                    record.hasWeather
                } else {
                    false
                }
                // This block only logs and changes nothing that the result depends on.
                if (transientId == transientKey) {
                    var name = loc.getName()
                    var id = loc.id
                    var distance2 = distance / 1000.0
                    var record2 = if ((record != null))
                        "ok"
                    else
                        "na"
                    var recordDetails: String?
                    if ((record != null)) {
                        val downloaded = record.hasWeather
                        var stateDetails: String
                        if (downloaded) {
                            var isExpired = record.isExpired()
                            var isUpdated2 = record.isUpdatedNow()
                            val dlTime = record.getDownloadTime()
                            var timeDetails: String?
                            if ((dlTime != null)) {
                                var udt = TimeUtils.parseTime(dlTime)
                                var ldt = TimeUtils.toLocalTime(udt, 0f)
                                var timeText = TimeUtils.formatTime(ldt)
                                timeDetails = ", downloadTime=${timeText}"
                            } else {
                                timeDetails = null
                            }
                            stateDetails =
                                ", isExpired=${isExpired}, isUpdated=${isUpdated2}${timeDetails}"
                        } else {
                            stateDetails = ""
                        }
                        recordDetails = ", isDownloaded=${downloaded}${stateDetails}"
                    } else {
                        recordDetails = null
                    }
                    p(
                        "transient weather cache loaded, name=${name} (${id}), distance=${distance2}, insideRadius=${insideRadius}, record=${record2}${recordDetails}"
                    )
                }
                // Stops the whole search, so earlier entries, which might be closer, are never
                // tried.
                if (!insideRadius) {
                    callback.invoke(null)
                    return
                }
                if (hasWeather && isUpdated) {
                    callback.invoke(record)
                    return
                }
                // The recursive call's result is merged with this record in onTransientLoaded
                // before it reaches this step's callback.
                tryLoadCachedWeather(requestId, i - 1, transientKey) { loaded ->
                    onTransientLoaded(
                        callback,
                        record,
                        loaded
                    )
                }
            }
        }
        task.start()
    }

    private fun onTransientLoaded(
        callback: (WeatherCacheRecord?) -> Unit,
        record: WeatherCacheRecord?,
        loaded: WeatherCacheRecord?
    ) {
        // Priority: the older result if it is current. Next, this record if it has weather, is not
        // expired and has a download time. Next, the older result under the same test. Last, this
        // record if it has any download time, else null. For example, an expired record with a
        // download time and loaded == null returns the expired record.
        if (loaded != null && loaded.isUpdatedNow()) {
            callback.invoke(loaded)
            return
        }
        if (record != null && record.hasWeather && !record.isExpired()) {
            if ((record.getDownloadTime() != null)) {
                callback.invoke(record)
                return
            }
            // A usable record without a download time is reported and then falls through to the
            // later checks.
            ErrorReporter.report(IllegalStateException("record.getDownloadTime() is null"))
        }
        if (loaded != null && loaded.hasWeather && !loaded.isExpired()) {
            if ((loaded.getDownloadTime() != null)) {
                callback.invoke(loaded)
                return
            }
            ErrorReporter.report(IllegalStateException("record.getDownloadTime() is null"))
        }
        if ((record == null)) {
            callback.invoke(null)
            return
        }
        if ((record.getDownloadTime() == null)) {
            callback.invoke(null)
        } else {
            callback.invoke(record)
        }
    }

    private fun logTransientResult(
        transientKey: String?,
        callback: (WeatherCacheRecord?) -> Unit,
        record: WeatherCacheRecord?
    ) {
        var str: String
        // Logs only when the keys match. The record is always handed to the callback unchanged.
        if (transientId == transientKey) {
            if ((record != null)) {
                var loc = LocationInfoCache.findById(record.getLocationId())
                var locationId = record.getLocationId()
                str = "${loc?.getName()} (${locationId})"
                if (str == null) str = "null"
            } else {
                str = "null"
            }
            p("transient weather result is ${str}")
        }
        callback.invoke(record)
    }

    @JvmStatic
    fun getWeatherCache(): WeatherCache {
        Clock.threadController().checkThread()
        return weatherCache
    }

    fun getDefaultProvider(): String {
        Clock.threadController().checkThread()
        return defaultProvider
    }

    @JvmStatic
    fun getStoredProviderId(requestId: String): String? {
        Clock.threadController().checkThread()
        // "nowcasting" has no stored choice and always maps to "foreca-nowcasting". Any other
        // requestId throws.
        if (requestId == "current") return currentProviderId
        if (requestId == "forecast") return forecastProviderId
        if (requestId == "nowcasting") return "foreca-nowcasting"
        throw IllegalArgumentException("Unexpected requestId=${requestId}")
    }

    @JvmStatic
    fun providerName(id: String): String? {
        return providerNames[id]
    }

    @JvmStatic
    fun providerNameFor(requestId: String, providerId: String?): String? {
        var pid: String

        // An explicit provider with a known name wins. An unknown or null provider falls back to
        // the name of the request's default, so "forecast" with an unknown id gives "met.no".
        if ((providerId != null)) {
            var name = providerName(providerId)
            if ((name != null)) return name
        }
        pid = defaultProviderId(requestId)
        return providerName(pid)
    }

    fun defaultProviderId(requestId: String): String {
        var res: String
        // Every request other than "current", "nowcasting" included, gets "yrno".
        if (requestId == "current") res = "metar"
        else res = "yrno"
        return res
    }

    fun recordTaskResult(task: WeatherDownloadTask) {
        // Cancelled tasks, and successful tasks that fail validation, never reach the weather
        // cache or recentRequests.
        if ((task.isCancelled)) return
        if ((!validateResponse(task))) return
        var weatherCache = getWeatherCache()
        weatherCache.handleTask(task)
        val url = task.url
        var citem = Uri.parse(url).getQueryParameter("citem")
        val key = CacheBuster.withParam(CacheBuster.normalize(url), "citem")
        // A success records the normalized key and the time, to be compared by
        // checkDuplicateRequest within the next minute.
        if ((task.isSuccess())) {
            var recentRequest = RecentRequest()
            var timestamp = TimeUtils.now()
            recentRequest.timestamp = timestamp
            recentRequest.url = key
            recentRequest.citem = citem
            var list = recentRequests
            list.add(recentRequest)
            return
        }
        val error = task.error
        // A failure with an error removes every entry with this key, so a later success for the
        // same key is not matched against an earlier one.
        if ((error != null)) {
            var iter = recentRequests.iterator()
            while (iter.hasNext()) {
                val it = iter.next()
                if (key == it.url) {
                    iter.remove()
                }
            }
        }
    }

    fun checkDuplicate(task: WeatherDownloadTask) {
        checkDuplicateRequest(task.url)
    }

    fun onWeatherTaskFinish(event: TaskResult) {
        Clock.threadController().checkThread()
        // The cast assumes only WeatherLoadTask events arrive here. The task leaves loadingTasks
        // even when cancelled, so findTask stops returning it. A task that was never registered is
        // only logged through severe.
        var task = event.task as WeatherLoadTask
        var index = loadingTasks.indexOf(task)
        if ((index != -1)) {
            loadingTasks.removeAt(index)
        } else severe("WeatherManager.onWeatherTaskFinish(), index not found")
        // Cancelled tasks are dropped here, before the log line and the taskFinishedEvent
        // dispatch.
        if ((task.isCancelled)) return

        if (task.error != null) {
            var errorText = task.error.toString()
            p("WeatherManager.onWeatherTaskFinish(), error...\n${errorText}")
        }
        taskFinishedEvent.dispatch(event)
    }

    /**
     * Starts handling finished weather loads and reads the user weather saved by the cache.
     */
    fun start() {
        // Subscribes the alert handler, which clearAlerts later unsubscribes.
        alertsManager.subscribe()
        // If the file is missing and readText returns null, userWeather keeps its current content.
        val text = FileLoader.readText("$weatherDir/user_weather.json")
        if (text != null) userWeather.loadJson(JsonUtils.parseObject(text))
    }

    fun startTask(task: WeatherLoadTask) {
        // Only registers and announces the task; this method never calls start on it.
        Clock.threadController().checkThread()
        var tasks = loadingTasks
        tasks.add(task)
        var event = TaskStartEvent(task)
        taskLaunchEvent.dispatch(event)
    }

    fun markChanged() {
        // Does not dispatch anything. notifyChanged must follow for listeners to hear about the
        // change.
        changed = true
    }

    fun hasProviderFor(requestId: String): Boolean {
        // Default provider ids do not count. The result is true only for a stored id, or for a
        // first-home id while externalEnabled is true. "nowcasting" is always true, and any
        // unknown requestId throws.
        val id = getStoredProviderId(requestId)
        if ((id == null)) {
            if ((externalEnabled)) {
                val tmp1 = firstHomeProviders
                if (tmp1 != null) {
                    val fp = tmp1.getProviderId(requestId)
                    if (fp != null) return true
                }
            }
        } else return true

        return false
    }

    fun restoreState(obj: JsonObject?) {
        var cid = JsonUtils.getString(obj, "currentProviderId")
        // An empty string becomes null, so "no choice" is read back the same way
        // setRequestProvider stores it.
        currentProviderId = if ((cid == "")) {
            null
        } else {
            cid
        }
        var fid = JsonUtils.getString(obj, "forecastProviderId")
        forecastProviderId = if ((fid == "")) {
            null
        } else {
            fid
        }
        // Replaces any current selection with whatever create returns for the saved object.
        var res = ProviderSelection.create(this, JsonUtils.getJsonObject(obj, "firstHomeProviders"))
        firstHomeProviders = res
        alertStorage.loadJson(obj)
    }

    fun getLocationProviderId(locationId: String?, requestId: String): String {
        Clock.threadController().checkThread()
        // Throws when the id does not resolve or the location is not cached. The location's own
        // server provider id wins, and resolveProvider is the fallback.
        val id = checkNotNull(CoreModel.locationManager.resolveId(locationId))
        val info = checkNotNull(LocationInfoCache.findById(id)) { "${id} not found in LocationInfoCache" }
        val pid = info.getServer().getProviderId(requestId)
        return pid ?: resolveProvider(requestId)
    }

    fun resolveLocationProvider(locationId: String?, requestId: String): String {
        Clock.threadController().checkThread()
        var id = checkNotNull(CoreModel.locationManager.resolveId(locationId))
        // May be null here, unlike in getLocationProviderId. In that case isUs is false and the
        // server step is skipped.
        var loc = LocationInfoCache.findById(id)
        // The chain is: providerForLocation, then the stored choice, then the server's id, then
        // defaultProvider for US forecasts, then resolveProvider. A non-US forecast with nothing
        // set ends at "yrno"; a US one ends at "nws".
        var pid = providerForLocation(locationId, requestId)
        if ((pid == null)) pid = getStoredProviderId(requestId)

        if ((pid == null)) {
            pid = loc?.getServer()?.getProviderId(requestId)
        }

        val isUs = loc != null && loc.countryId == US_COUNTRY_ID
        if ((pid == null)) {
            if ((requestId == "forecast")) {
                if (isUs) {
                    pid = getDefaultProvider()
                }
            }
        }
        if ((pid == null)) {
            pid = resolveProvider(requestId)
        }
        // The same correction as in providerForLocation, applied again because the later fallbacks
        // can also produce "nws".
        if (requestId == "forecast" && pid == "nws" && !isUs) {
            pid = "yrno"
        }
        return pid
    }

    fun clearAlerts() {
        alertsManager.unsubscribe()
    }

    fun saveState(parent: MutableMap<String, JsonElement>) {
        // Ids are written even when null. firstHomeProviders is written only when present, and
        // alerts always are.
        var id = currentProviderId
        JsonUtils.setString(parent, "currentProviderId", id)
        var id2 = forecastProviderId
        JsonUtils.setString(parent, "forecastProviderId", id2)
        val fp = firstHomeProviders
        if (fp != null) {
            val map = LinkedHashMap<String, JsonElement>()
            JsonUtils.putJson(parent, "firstHomeProviders", JsonObject(map))
            fp.writeProviders(map)
        }
        alertStorage.writeJson(parent)
    }

    fun notifyChanged() {
        // Does nothing unless a change was marked. The flag is cleared before dispatch, so a
        // markChanged made by a listener needs another notifyChanged.
        if (!changed) return
        changed = false
        changeEvent.dispatch(null)
    }

    fun initFirstHomeProviders(locationId: String?): ProviderSelection {
        // Marks the change but does not notify; callers must follow with notifyChanged.
        var res = ProviderSelection(this, locationId)
        firstHomeProviders = res
        markChanged()
        return res
    }

    fun buildRequest(locationId: String?, requestId: String?): WeatherRequest {
        Clock.threadController().checkThread()
        // Passes a null provider, so buildRequestWithProvider picks one through
        // providerForLocation.
        return buildRequestWithProvider(locationId, requestId, null)
    }

    fun buildRequestWithProvider(
        locationId: String?,
        requestId: String?,
        providerId: String?
    ): WeatherRequest {
        Clock.threadController().checkThread()
        // Preconditions: locationId is non-null and not empty after CityIdResolver.normalize, and
        // requestId is one of three values. Each failure throws IllegalArgumentException.
        require(locationId != null) { "locationId is null" }
        require(CityIdResolver.normalize(locationId) != "") { "locationId is an empty string" }
        require(requestId != null) { "requestId is null" }
        require("current" == requestId || "forecast" == requestId || "nowcasting" == requestId) { "Unexpected requestId=${requestId}" }
        var manager = CoreModel.locationManager
        var resolvedId = checkNotNull(manager.resolveId(locationId))
        // An explicit providerId is used as given; otherwise providerForLocation picks one, and
        // the result can be null.
        var selectedProvider = if ((providerId == null)) {
            providerForLocation(locationId, requestId)
        } else {
            providerId
        }
        var weatherRequest = WeatherRequest(locationId, requestId, selectedProvider)
        // Only "current" requests get a params map and a station id. The id is taken from the
        // location that resolveId gives for the already-resolved id, and stays null when that
        // location has no station.
        if (requestId == "current") {
            weatherRequest.params = HashMap<String, String>()
            var stationLocationId = manager.resolveId(resolvedId)
            if ((stationLocationId != null)) {
                var info = checkNotNull(LocationInfoCache.findById(stationLocationId)) {
                    "${stationLocationId} not found in LocationInfoCache"
                }
                var station = info.getStation()
                weatherRequest.stationId = station?.id
            }
        }
        return weatherRequest
    }

    fun providerForLocation(locationId: String?, requestId: String): String? {
        Clock.threadController().checkThread()
        var pid: String?
        val info = LocationInfoCache.findById(CoreModel.locationManager.resolveId(locationId))
        if ((info == null)) {
            return null
        }
        // For "#home" current weather with a station, the location's own "current" provider is
        // returned directly.
        if (locationId == "#home" && requestId == "current" && info.getStation() != null) {
            return info.getProviderIdFor("current")
        }
        pid = info.getProviderIdFor(requestId)
        // With no per-location provider, resolveProvider is used only when hasProviderFor confirms
        // a stored or first-home id. Otherwise the result stays null and no default is filled in.
        if ((pid == null)) {
            if (hasProviderFor(requestId)) {
                pid = resolveProvider(requestId)
            }
        }
        if (requestId == "forecast" && pid == "nws" && info.countryId != US_COUNTRY_ID) {
            pid = "yrno"
        }
        return pid
    }

    fun loadWeather(
        requestId: String,
        transientKey: String? = null,
        callback: (WeatherCacheRecord?) -> Unit
    ) {
        Clock.threadController().checkThread()
        var manager = CoreModel.locationManager
        // While geo tracking is inactive, the result is null without any lookup.
        if (!manager.isGeoActive()) {
            callback.invoke(null)
            return
        }
        var locs = manager.geoWatcher.visitedIds
        var size = locs.size
        // With no visited geo-locations, the result is the cached record for the home location,
        // possibly null.
        if ((size == 0)) {
            var request = buildRequest(manager.getHomeId(), requestId)
            if ((transientId == transientKey)) {
                var reqDebug = request.toString()
                p("No geo-locations found, looking for resolved home weather, request...\n${reqDebug}")
            }
            val task = WeatherCacheLoadTask(request)
            task.onFinishCallback = object : Task2.OnFinishCallback {
                override fun onFinish(event: TaskResult) {
                    var record = task.record
                    if ((transientId == transientKey)) {
                        var message = "resolved home, record...\n${record}"
                        p(message)
                    }
                    callback.invoke(record)
                }
            }
            task.start()
            return
        }

        if ((transientId == transientKey)) {
            var homeId = manager.getHomeId()
            var selId = checkNotNull(manager.resolveId(manager.selectedId))
            val selInfo = LocationInfoCache.requireById(selId)
            var selName = selInfo.getName()
            p("Start transient weather search, requestId=${requestId}, homeId=${homeId} ${selName}...")
        }
        // The search starts at the last visited id and works toward index 0.
        tryLoadCachedWeather(requestId, size - 1, transientKey) { loaded ->
            logTransientResult(
                transientKey,
                callback,
                loaded
            )
        }
    }

    fun findTask(
        abstractId: String,
        requestId: String,
        providerId: String?,
        forceRefresh: Boolean
    ): WeatherLoadTask? {
        // resolveId runs before the thread check.
        var id = CoreModel.locationManager.resolveId(abstractId)
        Clock.threadController().checkThread()
        // Returns the first task matching resolved id, request type and cache key with the same
        // forceRefresh. A task that differs only in forceRefresh is not a match.
        for (next in loadingTasks) {
            if ((next.request.resolvedId != id)) continue
            if ((next.request.requestId != requestId)) continue
            if ((providerId != next.request.getCacheKeyField())) continue
            if ((next.forceRefresh == forceRefresh)) return next
        }
        return null
    }
}

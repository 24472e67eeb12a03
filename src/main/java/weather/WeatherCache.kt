/*
 * Keeps an in-memory map of weather records keyed by the denormalized location id, the request id
 * and an optional provider key. It fills that map from finished download tasks and saves dirty
 * records as JSON files under the cache path. Results enter through handleTask, which stores
 * either the error or freshly parsed records, updates the stored location data, invalidates
 * validateTask and dispatches a ChangeEvent. Each validation pass first purges old records and
 * then starts a SaveTask over the dirty ones. Only one save runs at a time, and saveRequested and
 * clearRequested hold requests that arrive mid-save until saveFinishListener handles them.
 */
package weather

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import app.location.CityIdResolver
import app.location.LocationRepository
import app.location.WeatherStation
import app.util.Clock
import app.weather3.WeatherDownloadTask
import app.weather3.WeatherManager
import app.weather3.WeatherRequest
import report.ErrorReporter
import time.TimeUtils
import kotlinx.serialization.json.JsonObject
import rs.core.analyticsAssert
import rs.core.d
import rs.core.p
import rs.core.severe
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.file.FileRef
import app.zipdownload.FileTaskFactory
import app.zipdownload.FileWriteTask
import util.json.JsonUtils
import rs.core.task.CompositeTask
import rs.core.task.Task
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.core.thread.Validator

class WeatherCache(weatherCachePath: String) {
    private val cachePath: String = weatherCachePath
    /**
     * Receives a ChangeEvent for each stored, updated or failed record; listeners reach it through
     * getChangeSignal.
     */
    private val onWeatherChange = EventDispatcher<ChangeEvent>()
    @JvmField
    var onSaveStart = EventDispatcher<TaskResult>()
    /**
     * Non-null while a save is running. saveRecords and clear check it to decide whether to defer
     * their work, and saveFinishListener resets it.
     */
    private var saveTask: Task? = null
    /**
     * Set when a save is asked for while another is running. The finish listener then starts one
     * more pass for the records dirtied in between.
     */
    private var saveRequested = false
    /**
     * Keys come from CacheKeys.composeKey, so storing a record whose location, request id and
     * provider key match an existing one replaces it.
     */
    private val records = mutableMapOf<String, WeatherCacheRecord>()
    /**
     * Set when clear() is called during a save; the finish listener calls clear() again after that
     * save ends.
     */
    private var clearRequested = false
    /**
     * Clock time of the last purge pass; purgeExpiredRecords skips any call made within one day of
     * it.
     */
    private var lastPurgeTime = 0L
    @JvmField val recordIndex: MutableMap<String, Task2> = mutableMapOf<String, Task2>()

    /**
     * Cancels any pending validation. If no save is running, the map is emptied at once; otherwise
     * only clearRequested is set and saveFinishListener calls clear() once the save has ended.
     */
    fun clear() {
        validateTask.cancel()
        if (saveTask != null) {
            this.clearRequested = true
        } else {
            this.records.clear()
        }
    }

    /**
     * Returns every record whose dirty flag is set and clears the flag while collecting, so a
     * record marked dirty again later is picked up by the next save. Records that SaveTask then
     * skips (neither weather nor error) have already had their flag cleared.
     */
    private fun collectDirtyRecords(): List<WeatherCacheRecord> {
        val list = mutableListOf<WeatherCacheRecord>()
        for (file in this.records.keys) {
            val rec: WeatherCacheRecord? = this.records[file]
            if (rec!!.dirty) {
                list.add(this.records[file]!!)
                rec.dirty = false
            }
        }
        return list
    }

    fun getCachePath(): String {
        return this.cachePath
    }

    fun getChangeSignal(): EventDispatcher<ChangeEvent> {
        return this.onWeatherChange
    }

    /**
     * Looks up the record for the request's location, request id and getKey() value. If none
     * exists and createIfMissing is true, a record from DownloadTask.create is stored under that
     * key and returned; otherwise null is returned. Unlike putRecord, the provider part of the key
     * always comes from getKey().
     */
    fun getOrCreateRecord(request: WeatherRequest, createIfMissing: Boolean): WeatherCacheRecord? {
        val providerId: String? = request.getKey()
        Clock.mainThread().assertThread()
        val key = CacheKeys.composeKey(request.resolvedId, request.requestId, providerId)
        if (this.records.containsKey(key)) {
            return this.records.get(key)
        }

        val cached = this.records[key]
        var result = cached
        if (cached == null && createIfMissing) {
            val accessor = DownloadTask.create(request)
            this.records.put(key, accessor)
            result = accessor
        }
        return result
    }

    fun getRecordIndex(): Map<String, Task2> {
        return this.recordIndex
    }

    /**
     * Routes a finished download: a non-null error records the failure, and anything else is
     * parsed as a successful response.
     */
    fun handleTask(task: WeatherDownloadTask) {
        Clock.mainThread().assertThread()
        if (task.error != null) {
            onWeatherDownloadError(task)
        } else {
            onWeatherDownloadSuccess(task)
        }
    }

    /**
     * Queues one file write for each collected record that holds weather or an error, writing its
     * JSON to cachePath/fileNameFor(...). It adds one more write to user_weather.json when
     * WeatherManager.userWeather reports itself dirty. All JSON is built here at construction, so
     * the files hold the records as they were when collected, not as they are when the writes run.
     */
    private inner class SaveTask(dirtyRecords: List<WeatherCacheRecord>) : CompositeTask() {
        init {
            var i = 0
            val n = dirtyRecords.size
            while (i < n) {
                val e = dirtyRecords.get(i)
                if (e.hasWeather || e.error != null) {
                    val dir = FileRef(this@WeatherCache.cachePath)
                    dir.mkdirs()
                    val fileName = CacheKeys.keyForRecord(e)
                    val target = FileRef(this@WeatherCache.cachePath + "/" + fileName)
                    val json = JsonUtils.stringify(e.toJson())
                    val fileTask = FileTaskFactory.createWriteTask(target.path, json)

                    // A failed write is only logged through severe; nothing here marks the record
                    // dirty again.
                    fileTask.onFinishCallback = object : Task2.OnFinishCallback {
                        override fun onFinish(event: TaskResult) {
                            val error = fileTask.error
                            if (error != null) {
                                severe("WeatherCache.SaveTask, error...\n$error")
                            }
                        }
                    }
                    add(fileTask)
                }
                i += 1
            }
            val locationManager = WeatherManager.userWeather
            if (locationManager.getDirty()) {
                // The user weather flag is cleared as soon as its write is queued, just as
                // collectDirtyRecords does for records.
                locationManager.setDirty(false)
                val json2 = JsonUtils.stringify(locationManager.toJson())
                val targetu = this@WeatherCache.cachePath + "/" + "user_weather" + ".json"
                add(FileTaskFactory.createWriteTask(targetu, json2))
            }
        }

        /**
         * Announces the save through onSaveStart before the composite task starts its children.
         */
        override fun doStart() {
            val tr = TaskResult(TaskResult.Kind.start())
            tr.setTarget(this)
            onSaveStart.dispatch(tr)
            super.doStart()
        }
    }

    /**
     * Stores the failure on the record for this request, creating the record if needed. Only the
     * download time is set, not the successful download time, so the freshness checks in
     * WeatherCacheRecord still measure from the last success. The record is marked dirty and a
     * save pass is requested before listeners are notified.
     */
    private fun onWeatherDownloadError(task: WeatherDownloadTask) {
        val request = task.getRequest()
        val error = task.error
        val newUpdateTime = TimeUtils.now()

        val aggregateRecord: WeatherCacheRecord? = getOrCreateRecord(request, true)
        if (aggregateRecord != null) {
            aggregateRecord.error = error
            aggregateRecord.setDownloadTimeMillis(newUpdateTime)
            aggregateRecord.stationId = request.stationId
            aggregateRecord.dirty = true
        }
        this.validateTask.invalidate()

        val change = ChangeEvent(request.resolvedId, request.requestId, request.getCacheKeyField())
        p("WeatherCache.onWeatherDownloadError(), request=$request, onWeatherChange.dispatch()")
        this.onWeatherChange.dispatch(change)
    }

    /**
     * Parses the response into new records and stores them through applyHttpHeaders. checkNotNull
     * throws IllegalStateException when the task has no JSON. A response whose weather.provider
     * object lacks an id also throws, after the request text has been put into ErrorReporter.
     */
    private fun onWeatherDownloadSuccess(task: WeatherDownloadTask) {
        val request = task.getRequest()

        val json: JsonObject = checkNotNull(task.getJson()?.let { it.jsonObject })
        val requestId = request.requestId
        val abstractId = request.abstractId
        val weather = json["weather"]?.let { it.jsonObject }
        val locId = CityIdResolver.normalize(request.resolvedId)
        val provider = JsonUtils.getObject(weather, "provider")

        val key = request.getKey()
        val serverProviderId = JsonUtils.findString(provider, "id")
        if (serverProviderId == null) {
            val errorReporter = ErrorReporter
            errorReporter.put("request", request.toString())
            val errorMessage = "serverProviderId is null"
            throw IllegalStateException(errorMessage)
        }

        // A provider mismatch for this one cache key field is only reported; processing continues
        // with the server's data.
        if (request.getCacheKeyField() == "foreca-nowcasting" && request.getCacheKeyField() != serverProviderId) {
            val errorReporter2 = ErrorReporter

            errorReporter2.put("serverProviderId", serverProviderId)
            errorReporter2.put("url", task.getUrl())

            val errorMessage2: String = "requested foreca-nowcasting mismatch"
            errorReporter2.report(IllegalStateException(errorMessage2))
        }

        // Example: requestId "current" with a nowcasting object in the response stores two
        // records, one under "current" and one under "nowcasting", both read from the same weather
        // object. "forecast" stores one record. Any other id throws before location data or
        // listeners are touched.
        when (requestId) {
            "current" -> {
                val record = CurrentWeatherRecord(locId, requestId, key)

                record.readAlertReport(JsonUtils.getObject(json, "alertReport"))
                record.readWeather(weather)
                applyHttpHeaders(request, json, record)

                val nowcasting = JsonUtils.getObject(json, "nowcasting")
                if (nowcasting != null) {
                    // The nowcasting record gets its own request so that putRecord files it under
                    // request id "nowcasting" while keeping the original cache key field.
                    val nowcastRequest = WeatherRequest(abstractId, "nowcasting", request.getCacheKeyField())

                    val record2 = ForecastWeatherRecord(locId, "nowcasting", key)
                    record2.readNowcasting(weather, nowcasting)
                    applyHttpHeaders(nowcastRequest, json, record2)
                }
            }
            "forecast" -> {
                val record = ForecastWeatherRecord(locId, requestId, key)
                record.readForecast(weather)
                record.setUrl(task.getUrl())

                // A forecast whose update time is 50 hours behind now exceeds the 48-hour limit
                // below. It only raises an analytics assertion and is still stored.
                val updateTime = record.getUpdateTime()
                val gmt = TimeUtils.now()
                // two days in milliseconds
                if (gmt - updateTime > 172800000L) {
                    val report = "ForecastWeatherRecord update time is older than 2 days, updateTime=$updateTime, gmt=$gmt"
                    analyticsAssert(report)
                }
                applyHttpHeaders(request, json, record)
            }
            else -> {
                throw IllegalArgumentException("Unknown request type $requestId")
            }
        }

        // A single invalidate and dispatch below cover both records of a "current" response,
        // because applyHttpHeaders stores records without doing either.
        updateLocationInfo(task)
        this.validateTask.invalidate()
        val change = ChangeEvent(locId, requestId, key)
        this.onWeatherChange.dispatch(change)
    }

    /**
     * Copies provider ids and the reported station from a successful response into the server-side
     * data of the stored location. The station is parsed only for "current" responses. A location
     * missing from LocationRepository only raises an analytics assertion, and the method returns.
     */
    private fun updateLocationInfo(task: WeatherDownloadTask) {
        val request = task.getRequest()

        val json: JsonObject = checkNotNull(task.getJson()?.let { it.jsonObject })
        val requestId = request.requestId
        val resolvedId = request.getKey()
        val weather = json["weather"]?.let { it.jsonObject }
        var station: WeatherStation? = null
        if (requestId == "current") {
            val stationJson = JsonUtils.getObject(weather, "station")
            station = WeatherStation.fromJson(stationJson)
        }

        val info = LocationRepository.findById(request.resolvedId)
        if (info == null) {
            analyticsAssert("WeatherManager.updateLocationInfo(), info missing, id=${request.resolvedId}")
            return
        }
        val location = info.getServer()

        if (requestId == "current") {
            // Provider ids are written only when the request fixed no cache key field, and the
            // station only when the request named no station id.
            if (request.getCacheKeyField() == null) {
                location.setProviderId("current", resolvedId)
            }
            if (request.stationId == null) {
                location.setStation(station)
            }
        } else if (requestId == "forecast") {
            if (request.getCacheKeyField() == null) {
                location.setProviderId("forecast", resolvedId)
            }
        }
        // The location and its delta are applied only when one of the setters above left it dirty.
        if (location.isDirty) {
            location.apply()
            info.getOrCreateDelta().server = true
            info.apply()
        }
    }

    /**
     * Finishes a parsed record: reads the HTTP max age from the response, stamps both download
     * times with now, clears any earlier error and stores the record. A response without
     * httpHeaders is only logged, and the record is then neither updated nor stored.
     */
    private fun applyHttpHeaders(request: WeatherRequest, json: JsonObject, record: WeatherCacheRecord) {
        val successfulDownloadTime = TimeUtils.now()
        val httpHeaders = json["httpHeaders"]?.let { it.jsonObject }
        if (httpHeaders == null) {
            severe("WeatherCache.this.fillResponse(), httpHeaders missing")
            return
        }
        // Stays -1 when maxAge is missing or not an integer; WeatherCacheRecord turns a stored -1
        // into a 30 minute age.
        var maxAgeSec = -1
        val element = httpHeaders["maxAge"]
        val primitive = if (element != null) element.jsonPrimitive else null
        val maxAgeStr = if (primitive != null) primitive.content else null
        if (element == null || primitive == null || maxAgeStr == null) {
            ErrorReporter.report(IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge missing"))
        } else {
            try {
                maxAgeSec = maxAgeStr.toInt()
            } catch (e: NumberFormatException) {
                val exception = IllegalStateException("WeatherCacheNodeAccess.getHttpCacheAgeSec(), maxAge number format error")
                ErrorReporter.report(exception)
            }
        }
        // at most one day
        if (maxAgeSec > 86400) {
            // Example: a maxAge of "90000" parses to 90000, raises the assertion and is stored as
            // 86400.
            analyticsAssert("WeatherCache, maxAgeSec is too large", "maxAgeSec=$maxAgeSec")
            maxAgeSec = 86400
        }

        record.error = null
        record.setSuccessfulDownloadTimeMillis(successfulDownloadTime)
        record.setDownloadTimeMillis(successfulDownloadTime)
        record.expireAgeSec = maxAgeSec.toLong()
        record.stationId = request.stationId
        record.dirty = true

        // dirty and postEvent are false because the dirty flag is already set above, and the
        // caller requests validation and dispatches the change itself.
        putRecord(request, record, false, false)
    }

    /**
     * Stores a record under the request's location and request id. The third key part is the
     * request's cache key field or, when that is null, the record's own provider id. An existing
     * record with the same key is replaced. dirty=true also requests a save pass, and
     * postEvent=true notifies listeners with the same key parts.
     */
    fun putRecord(request: WeatherRequest, record: WeatherCacheRecord, dirty: Boolean, postEvent: Boolean): WeatherCacheRecord {
        Clock.mainThread().assertThread()
        var key: String? = request.getCacheKeyField()
        if (key == null) {
            key = record.getProviderId()
        }
        val recordKey = CacheKeys.composeKey(request.resolvedId, request.requestId, key)
        this.records.put(recordKey, record)
        if (dirty) {
            record.dirty = true
            validateTask.invalidate()
        }
        if (postEvent) {
            val change = ChangeEvent(request.resolvedId, request.requestId, key)
            this.onWeatherChange.dispatch(change)
        }
        return record
    }

    /**
     * Stores a record under the key built from its own location, request and provider ids, and
     * always dispatches a change. It is marked dirty only when it holds weather. No validation is
     * requested here, so the record is written on the next pass that something else triggers.
     */
    fun storeRecord(record: WeatherCacheRecord) {
        Clock.mainThread().assertThread()
        val key = CacheKeys.composeKey(record.getLocationId(), record.getRequestId(), record.getProviderId())
        this.records.put(key, record)
        val change = ChangeEvent(record.getLocationId(), record.getRequestId(), record.getProviderId())
        if (record.hasWeather) {
            record.dirty = true
        }
        this.onWeatherChange.dispatch(change)
    }

    /**
     * Requests a purge-and-save pass without changing any record.
     */
    fun scheduleValidate() {
        this.validateTask.invalidate()
    }

    /**
     * Runs when a save task finishes and first detaches itself from that task. If saveRequested is
     * set, it starts one more save for the records dirtied during the run and attaches to it.
     * Otherwise it clears saveTask and carries out any clear() that was deferred while saving.
     */
    private val saveFinishListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            val sTask = saveTask
            sTask?.onFinishSignal?.remove(this)
            if (saveRequested) {
                saveRequested = false
                p("restarting save task ...")
                var saveTask = SaveTask(collectDirtyRecords())
                saveTask.setName("myRunningSaveTask")
                saveTask.onFinishSignal.add(this)
                this@WeatherCache.saveTask = saveTask
                this@WeatherCache.saveTask?.start()
                return
            }
            this@WeatherCache.saveTask = null
            if (this@WeatherCache.clearRequested) {
                this@WeatherCache.clearRequested = false
                this@WeatherCache.clear()
            }
        }
    }

    /**
     * Starts a save of the currently dirty records unless one is already running; in that case it
     * only sets saveRequested for saveFinishListener to handle.
     */
    private fun saveRecords() {
        p("WeatherCache", "WeatherCache.save()")
        Clock.mainThread().assertThread()
        if (saveTask != null) {
            logDebug("save: Attempt to save while saving")
            this.saveRequested = true
            return
        }
        val saveTask = SaveTask(collectDirtyRecords())
        saveTask.setName("myRunningSaveTask")
        saveTask.onFinishSignal.add(this.saveFinishListener)
        this.saveTask = saveTask
        this.saveTask?.start()
    }

    /**
     * Is given onValidate and the main thread. Change paths call invalidate() on it, and clear()
     * cancels it.
     */
    private val validateTask: Validator = Validator(::onValidate, "WeatherCache.validate", Clock.mainThread())

    /**
     * Purging comes first, so records removed by it are no longer in the map when the save
     * collects dirty ones.
     */
    private fun onValidate() {
        purgeExpiredRecords()
        saveRecords()
    }

    /**
     * Removes records whose last download is older than their limit, at most once per day of Clock
     * time. Ages come from getDownloadMillis. Example: a forecast downloaded three days ago is
     * kept, while a current record downloaded 25 hours ago is removed.
     */
    private fun purgeExpiredRecords() {
        Clock.mainThread().assertThread()
        if (Clock.now() - this.lastPurgeTime < 86400000) {
            return
        }
        var count = 0
        val iterator = this.records.entries.iterator()

        while (iterator.hasNext()) {
            val record = iterator.next()
            val rec: WeatherCacheRecord? = this.records[record.key]
            // forecasts are kept for five days, everything else for one day
            val timeOut = if (rec!!.getRequestId() == "forecast") {
                432000000L
            } else {
                86400000L
            }

            if (TimeUtils.now() - rec.getDownloadMillis() < timeOut) {
                continue
            }
            // Removal goes through the iterator, so the map can change while the loop walks it.
            iterator.remove()
            count += 1
        }
        this.lastPurgeTime = Clock.now()
        if (count != 0) {
            p("WeatherCache", "purgeRecords: purged $count. Record count ${this.records.size}")
        }
    }

    private fun logDebug(message: String) {
        d("WeatherCache", message)
    }

    /**
     * Builds the map keys and cache file names shared by the cache methods and SaveTask.
     */
    companion object CacheKeys {
        private fun keyForRecord(record: WeatherCacheRecord): String {
            return fileNameFor(record.getLocationId(), record.getRequestId(), record.getProviderId())
        }

        /**
         * Joins the denormalized location id and the request id with an underscore, and appends
         * _key when a key is given. Example: request id "forecast" with key "p1" gives
         * "<denormalized id>_forecast_p1", and a null key gives "<denormalized id>_forecast".
         */
        private fun composeKey(locId: String, requestId: String, key: String?): String {
            val locIdWithoutSource = CityIdResolver.denormalize(locId)
            val recordKey = "${locIdWithoutSource}_${requestId}"
            return if (key != null) {
                "${recordKey}_${key}"
            } else {
                "$recordKey"
            }
        }

        /**
         * Turns a record key into a file name by appending .json. It throws IllegalStateException
         * when the key still starts with "gn:" after denormalization.
         */
        fun fileNameFor(resolvedId: String, requestId: String, key: String?): String {
            val base = composeKey(resolvedId, requestId, key)
            if (base.startsWith("gn:")) {
                throw IllegalStateException("Check failed.")
            }
            return "$base.json"
        }
    }

    /**
     * Carries the location id, request id and provider key of the record that changed; only the
     * first two have getters.
     */
    class ChangeEvent(private val resolvedId: String, private val requestId: String, private val key: String?) : Event("change") {
        fun getRequestId(): String {
            return this.requestId
        }

        fun getResolvedId(): String {
            return this.resolvedId
        }
    }
}

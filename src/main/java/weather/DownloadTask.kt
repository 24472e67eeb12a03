/*
 * Produces a WeatherCacheRecord for one WeatherRequest and finishes the task once record is set.
 * doStart may try a location-based load first and otherwise falls back to loadFromSocket.
 * loadFromSocket returns the in-memory record, waits on a JsonLoadTask already running for the
 * same cache key, or starts a new one registered in cache.recordIndex. The socket path stores a
 * record built by create even when no JSON came back.
 */
package weather

import app.store.CoreModel
import app.util.Clock
import app.weather3.WeatherManager
import app.weather3.WeatherRequest
import kotlinx.serialization.json.JsonObject
import rs.core.json.JsonLoadTask
import rs.core.task.Task2
import rs.core.task.TaskResult

/**
 * Загрузка погоды для запроса: из кэша в памяти, иначе из `cache://weather/` через [JsonLoadTask].
 */
class DownloadTask(private val request: WeatherRequest): Task2() {

    /** Когда `true` — для домашней локации с известной GPS-позицией сначала вызывается [WeatherManager.loadWeather]. */
    var useLocation: Boolean = false

    /**
     * Result for callers to read after the task finishes; only this class assigns it, and it stays
     * null until one of the load paths sets it.
     */
    var record: WeatherCacheRecord? = null
        private set

    var forceRefresh = false

    /** Set on the downloads that the ongoing notification schedules itself; nothing reads it (README). */
    var isForeground = false

    init {
        threadController = Clock.threadController()
        setName("WeatherLoadFromCacheTask, request=" + request.requestId)
        label = "Updating weather"
    }

    override fun doStart() {
        val hasLocation = CoreModel.instance.getAnalytics().hasGpsLocation()
        // The location load applies only to the home request and only when analytics reports a GPS
        // position; otherwise useLocation has no effect.
        val canLoadByLocation = request.isHome() && hasLocation
        if (useLocation && canLoadByLocation) {
            WeatherManager.loadWeather(request.requestId, request.clientItem) { resultValue -> onLocationLoadFinish(resultValue) }
            return
        }
        loadFromSocket()
    }

    private fun onLocationLoadFinish(resultValue: WeatherCacheRecord?) {
        if (isCancelled) return
        val result = resultValue
        if (result != null) {
            this.record = result
            done()
            return
        }
        // A null location result falls back to the cache and socket path instead of finishing with
        // no record.
        loadFromSocket()
    }

    private fun loadFromSocket() {
        val cache = WeatherManager.getWeatherCache()
        // A record already held in memory finishes the task at once, with no network load.
        val result = cache.getOrCreateRecord(request, false)
        this.record = result
        if (result != null) {
            done()
            return
        }

        val cKey: String = WeatherCache.fileNameFor(request.resolvedId, request.requestId, request.getKey())
        val subHashKey = "cache://weather/$cKey"
        val pendingTask = cache.recordIndex[subHashKey] as JsonLoadTask?
        if (pendingTask != null) {
            // Загрузка по этому ключу уже идёт — ждём её завершения.
            check(pendingTask.isRunning)
            pendingTask.onFinishSignal.once { onPendingTaskFinish(cache) }
            return
        }

        val socketTask = JsonLoadTask(subHashKey)
        // Registered before start, so a second DownloadTask with the same key finds this task and
        // waits instead of starting a duplicate load.
        cache.recordIndex[subHashKey] = socketTask
        socketTask.onFinishSignal.once { onSocketFinish(cache, subHashKey, socketTask, it) }
        socketTask.start()
    }

    private fun onPendingTaskFinish(cache: WeatherCache) {
        // Relies on the finished load having stored a record through onSocketFinish; if no record
        // exists, checkNotNull throws IllegalStateException.
        val record = checkNotNull(cache.getOrCreateRecord(request, false))
        this.record = record
        finishIfNotCancelled()
    }

    private fun onSocketFinish(cache: WeatherCache, subHashKey: String, socketTask: JsonLoadTask, taskResult: TaskResult) {
        // The key is removed first, so later requests for it start a fresh load.
        cache.recordIndex.remove(subHashKey)
        val value: JsonObject? = socketTask.getJsonObject()
        // When no JSON object is returned, the record stays empty but is still stored and
        // assigned.
        val finalResult = create(request)
        if (value != null) {
            finalResult.readJson(value)
        }
        cache.storeRecord(finalResult)
        record = finalResult
        finishIfNotCancelled()
    }

    private fun finishIfNotCancelled() {
        if (isCancelled) return
        done()
    }

    companion object {
        fun create(request: WeatherRequest): WeatherCacheRecord {
            val locationId = request.resolvedId
            val requestId = request.requestId
            val key = request.getKey()
            // Only current, forecast and nowcasting are accepted; any other request id throws
            // IllegalArgumentException.
            return when (requestId) {
                "current" -> CachedWeatherResult(locationId, requestId, key)
                "forecast", "nowcasting" -> ForecastWeatherRecord(locationId, requestId, key)
                else -> throw IllegalArgumentException("Unknown request id ${request.requestId}")
            }
        }
    }
}

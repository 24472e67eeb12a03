/*
 * Tracks current-weather load tasks per location and turns cached results into display-ready
 * Weather values. loadWeather resolves the id, registers a WeatherLoadTask in tasksById and adds
 * it to a shared TaskQueue, starting that queue if it is not already running. When a task
 * finishes, signals dispatches its location id, but only if the task is still tracked. getWeather,
 * isFailed and isLoading read tasksById and the weather cache, while unload, removeStaleTasks and
 * dispose drop entries; dispose also detaches listeners from the tasks and the queue.
 */
package app.weather

import app.location.LocationInfo
import app.location.LocationRepository
import app.weather3.WeatherIconPicker
import app.weather3.WeatherLoadTask
import app.weather3.WeatherManager
import app.weather3.WeatherText
import app.astro.SunCalculator
import rs.core.MpLogger
import rs.core.d
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.task.TaskQueue
import rs.core.task.TaskResult
import app.init.AppInitializer
import time.TimeUtils
import weather.WeatherCacheEntry
import weather.WeatherCacheRecord
import yo.lib.mp.model.YoModel

class WeatherLoadController {
    /**
     * Dispatches a location id each time a still-tracked task finishes, and loses all its
     * listeners in dispose.
     */
    val signals = EventDispatcher<Any?>()

    /**
     * The running queue, kept so that later loads join it; it is set back to null when it
     * finishes, so the next load builds a new one.
     */
    private var loadTask: TaskQueue? = null
    private val tasksById = HashMap<String, WeatherLoadTask>()
    private val iconResolver = WeatherIconPicker()

    /**
     * The sun calculator is built only when the first night check needs it.
     */
    private val lazyCache = lazy { SunCalculator() }
    private val cache: SunCalculator
        get() = lazyCache.value

    private val onLoadTaskFinished: (Event) -> Unit = {
        clearLoadTask(it)
    }

    private val onWeatherLoaded: (Event) -> Unit = {
        handleWeatherTaskFinished(it)
    }

    private fun clearLoadTask(event: Event) {
        AppInitializer.ensureInitialized()
        this.loadTask = null
    }

    private fun handleWeatherTaskFinished(event: Event) {
        check(event is TaskResult)
        val task = checkNotNull(event.task)
        removeFinishedTask(task as WeatherLoadTask)
    }

    private fun removeFinishedTask(task: WeatherLoadTask) {
        AppInitializer.ensureInitialized()
        val locationId = task.request.resolvedId
        // Ids removed by unload are no longer keys, so a late finish from one of those tasks emits
        // nothing.
        if (tasksById.containsKey(locationId)) {
            signals.dispatch(locationId)
        }
    }

    fun dispose() {
        signals.removeAll()
        for (task in tasksById.values) {
            task.onFinishSignal.remove(onWeatherLoaded)
        }
        tasksById.clear()
        loadTask?.let {
            it.onFinishSignal.remove(onLoadTaskFinished)
            loadTask = null
        }
    }

    /**
     * Returns null when there is no record, when the record has no weather yet, or when the
     * location is unknown. The icon picks its night variant from the sun's altitude at the current
     * time.
     */
    fun getWeather(resolvedId: String): Weather? {
        AppInitializer.ensureInitialized()
        val record = findWeatherRecord(resolvedId) ?: return null
        if (!record.hasWeather) return null

        val entry = record as WeatherCacheEntry

        val moment = entry.weather
        val temperature = WeatherText.formatWeatherTemperature(moment, false)
        val locationInfo = LocationRepository.findById(resolvedId) ?: return null
        val isNight = isExpired(TimeUtils.now(), locationInfo)
        val icon = iconResolver.pickIconAdjusted(moment, isNight)
        return Weather(temperature, icon, entry.isUpdatedNow())
    }

    /**
     * An untracked id never counts as failed. A tracked one fails when its task ended
     * unsuccessfully, or when its cache record holds an error or has no weather.
     */
    fun isFailed(resolvedId: String): Boolean {
        AppInitializer.ensureInitialized()
        val task = tasksById[resolvedId] ?: return false

        if (task.isFinished) {
            if (!task.isSuccess()) return true
        }

        val record = findWeatherRecord(resolvedId) ?: return false
        return record.error?.let { true }
            ?: run { !record.hasWeather }
    }

    fun isLoading(resolvedId: String): Boolean {
        AppInitializer.ensureInitialized()
        val task = tasksById[resolvedId] ?: return false
        return !task.isFinished
    }

    // True when the sun is below the horizon at the given time and location
    private fun isExpired(now: Long, locationInfo: LocationInfo): Boolean {
        cache.setTime(now)
        return cache.getSunPosition(locationInfo.getServer().earthPosition).altitude < 0
    }

    private fun findWeatherRecord(id: String): WeatherCacheRecord? {
        val request = WeatherManager.buildRequest(id, "current")
        return WeatherManager.getWeatherCache().getOrCreateRecord(request, false)
    }

    fun loadWeather(abstractId: String) {
        AppInitializer.ensureInitialized()
        val locationId = YoModel.locationManager.resolveId(abstractId)
        checkNotNull(locationId)
        // Loading the same id twice throws when MpLogger.rd is set and is silently ignored
        // otherwise.
        if (MpLogger.rd && tasksById.containsKey(locationId)) {
            throw IllegalStateException("Already loaded")
        }
        if (tasksById.containsKey(locationId)) {
            return
        }

        d("WeatherLoadController", "loadWeather: $abstractId")

        val request = WeatherManager.buildRequest(abstractId, "current")
        request.saved = true
        request.clientItem = "favoriteLocations"
        val task = WeatherLoadTask(request)
        task.onFinishSignal.add(onWeatherLoaded)
        tasksById[locationId] = task
        val queue = loadTask ?: TaskQueue(3).apply {
            setName("LocationSearch.WeatherLoadTask")
        }
        queue.add(task)
        // Only a fresh queue gets the one-shot finish listener and is started; a queue that is
        // already running just takes the new task.
        if (!queue.isStarted) {
            queue.onFinishSignal.addOnce(onLoadTaskFinished)
            loadTask = queue
            queue.start()
        }
    }

    fun unload(resolvedId: String) {
        AppInitializer.ensureInitialized()
        val task = tasksById[resolvedId] ?: return
        task.onFinishSignal.remove(onWeatherLoaded)
        tasksById.remove(resolvedId)
    }

    fun removeStaleTasks() {
        val iterator = tasksById.iterator()
        // Keeps unfinished tasks, and finished ones whose cached weather is current. Drops all the
        // others, checking failed ones first.
        for ((k, v) in iterator) {
            if (!v.isFinished) continue
            if (isFailed(k)) {
                iterator.remove()
                continue
            }
            val record = findWeatherRecord(k)
            if (record != null && record.isUpdatedNow()) continue
            iterator.remove()
        }
    }
}

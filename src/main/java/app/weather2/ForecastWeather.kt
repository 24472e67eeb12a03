/*
 * Holds one location's forecast as a list of WeatherPeriod intervals, optionally led by a block of
 * 15-minute nowcasting intervals, plus an hour grid that maps each forecast hour to an interval
 * index. ForecastLoadTask downloads a forecast record, and for some providers a nowcasting record,
 * then posts back to the location thread. There applyTaskResult resets state, applies the
 * forecast, splices nowcasting in front and rebuilds the hour grid before dispatching a change
 * event. setJson replaces loaded data with a record parsed from JSON, and while JSON is set, task
 * results are ignored. WeatherManager listeners are subscribed by a post to the clock thread and
 * removed by dispose, and a one-shot timer marks the data expired 14 hours after the update time.
 */
package app.weather2

import parameter.Interpolator2
import app.location.LocationSelector
import app.util.AdsState
import app.util.Clock
import app.weather.model.Nowcast
import app.weather3.intervalsBetween
import app.weather3.WeatherLoadTask
import app.weather3.WeatherManager
import app.weather3.WeatherPeriod
import app.weather3.WeatherRequest
import kotlin.math.floor
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import rs.core.log
import rs.core.severe
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.task.LoadTask
import rs.core.task.NewTaskEvent
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.core.thread.ThreadController
import report.ErrorReporter
import weather.DownloadTask
import weather.ForecastWeatherRecord
import weather.WeatherCache
import weather.WeatherCacheRecord
import app.time.TimeRange
import time.TimeUtils
import app.time.Timer

class ForecastWeather(private val location: LocationSelector) {
    /**
     * Copied into each request built by createLoadTask as its updateTime; setLastRequestTime
     * rebuilds the loader's request when this changes.
     */
    private var lastRequestTime: Long = 0
    /**
     * Span from the first forecast interval's start to the last one's end, null until a forecast
     * is applied; fillNowcasting merges when it is set, replaces intervals when it is null, and
     * moves its start to the end of the nowcasting block when they overlap.
     */
    private var forecastRange: TimeRange? = null
    /**
     * Set by the refresh timer tick or by scheduleNextUpdate when the update is too old; only
     * changed through setExpired, which dispatches a change event.
     */
    private var expired = false

    /**
     * At most one ForecastLoadTask is held: startUpdateTask cancels the previous one before
     * replacing it, and the task's finish callback clears it.
     */
    private var loadTask: ForecastLoadTask? = null
    @JvmField
    var changeEvents = EventDispatcher<Event>()
    @JvmField
    var taskEvents = EventDispatcher<Event>()
    /**
     * Index of the last nowcasting interval at the front of intervals, or -1 after reset;
     * buildHourGrid starts the hour grid right after it.
     */
    private var lastNowcastIndex = 0
    @JvmField
    var error: RsError? = null
    /**
     * One entry per forecast hour, each holding the index into intervals of the interval covering
     * that hour, counted from the whole hour of the first non-nowcasting interval.
     */
    private var hourGrid: MutableList<Long>? = null
    private var updateTime: Long = 0
    /**
     * Nowcasting intervals first, then forecast intervals; each apply assigns a new list rather
     * than editing the old one.
     */
    private var intervals: MutableList<WeatherPeriod> = mutableListOf()
    private var nowcast: Nowcast = Nowcast()
    @JvmField
    var timestamp = 0L
    private var active = false
    /**
     * While non-null, data comes only from this JSON: applyTaskResult returns early and
     * ForecastLoadTask.doInit adds no downloads.
     */
    private var json: JsonObject? = null
    private var sourceName: String? = null
    private var disposed = false
    /**
     * Whole forecast span, or the nowcasting span when no forecast is loaded; getFirstDay and
     * getDayCount read it.
     */
    private var validRange: TimeRange? = null
    private val thread: ThreadController = location.threadController
    private val loader: WeatherUpdater = WeatherUpdater(location)

    /** The provider the forecast of the selected location is asked of (as PrimaryProvider.providerId for the current weather). */
    val providerId: String
        get() = WeatherManager.resolveLocationProvider(location.locationId, "forecast")
    /**
     * Taken from the forecast record; getDayCount uses it instead of validRange.end when it is
     * non-zero.
     */
    private var forecastStart: Long = 0
    /**
     * Span of the nowcasting block; findIndex consults findNowcastIndex only while this is set.
     */
    private var nowcastingRange: TimeRange? = null

    /**
     * Re-armed by scheduleNextUpdate with the delay until expiry; its tick marks the forecast
     * expired.
     */
    private val refreshTimer = Timer(1000, 1)
    private var provider: String? = null
    private var nowcastingProvider: String? = null
    /**
     * Shared by interpolate calls; each call sets its value before interpolating.
     */
    private val interpolator = Interpolator2()

    private val onTimerTick = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            setExpired(true)
        }
    }

    private val onNewTaskListener = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            onNewTask(value)
        }
    }

    private val onCacheChangedListener = object : ChangeListener<WeatherCache.ChangeEvent> {
        override fun onEvent(value: WeatherCache.ChangeEvent) {
            onCacheChanged(value)
        }
    }

    /**
     * A forecastChangedEvent triggers a full reload through startLoading.
     */
    private val onForecastChangedListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            startLoading()
        }
    }

    /**
     * Subscription is posted to the clock thread, so events that fire before that post runs are
     * not seen; dispose posts the matching unsubscribe the same way.
     */
    init {
        getLoader().locationName = "forecast/${location.clientItem}"
        refreshTimer.onTick.add(onTimerTick)
        Clock.threadController().post { subscribeListeners() }
    }

    private fun getForecastStart(): Long {
        thread.assertThread()
        return forecastStart
    }

    /**
     * Either merges a nowcasting record in front of the forecast or, with no forecast, uses it
     * alone. Each interval must be exactly 900000 ms long and start where the previous one ended;
     * otherwise the fault is reported and the method returns with intervals unchanged.
     */
    private fun fillNowcasting(cacheRecord: WeatherCacheRecord) {
        thread.assertThread()
        val records = (cacheRecord as ForecastWeatherRecord).getIntervals()
        if (records.isEmpty()) return
        val first = records[0]
        val last = records[records.size - 1]
        if (!TimeUtils.isUnset(first.startMs) && !TimeUtils.isUnset(last.endMs)) {
            nowcastingProvider = cacheRecord.getRequestTag()
            var previous: WeatherPeriod? = null
            // The current weather's computed visibility fills nowcasting intervals that lack
            // reported visibility.
            val current = location.computeController.currentWeather
            val computedVisibility = current.weather.visibility
            for (record in records) {
                val length = record.endMs - record.startMs
                if (length != 900000L) {
                    ErrorReporter.apply {
                        put("start", TimeUtils.formatTime(record.startMs))
                        put("end", TimeUtils.formatTime(record.endMs))
                        putLong("lengthMs", length)
                        report(IllegalStateException("Unexpected length of nowcasting interval, skipped"))
                    }
                    return
                }
                if (record.startMs >= record.endMs) {
                    ErrorReporter.apply {
                        put("nowcasting.start", TimeUtils.formatTime(record.startMs))
                        put("nowcasting.end", TimeUtils.formatTime(record.endMs))
                        report(IllegalStateException("nowcastingInterval, start > end"))
                    }
                }
                if (previous != null && record.startMs != previous.endMs) {
                    ErrorReporter.apply {
                        put("start", TimeUtils.formatTime(record.startMs))
                        put("end", TimeUtils.formatTime(record.endMs))
                        putLong("lengthMs", length)
                        report(IllegalStateException("Nowcasting interval start does't match previous end"))
                    }
                    return
                }
                val nowcastVisibility = record.weather.visibility
                if (computedVisibility.isProvided() && !nowcastVisibility.reportedVisibility.isProvided()) {
                    // Only intervals starting at most an hour after now are filled, past ones
                    // included: with now 12:00, a 12:45 start gives 2700000 and is filled, a 13:15
                    // start gives 4500000 and is not.
                    if (record.startMs - current.getNowMs() <= 3600000L) {
                        nowcastVisibility.copyFrom(computedVisibility)
                    }
                }
                previous = record
            }
            // From here on the record has passed validation, so the nowcasting block is recorded
            // and lastNowcastIndex lets buildHourGrid skip it.
            nowcastingRange = TimeRange(first.startMs, last.endMs)
            lastNowcastIndex = records.size - 1
            // No forecast loaded: nowcasting alone becomes both the interval list and the valid
            // range.
            if (forecastRange == null) {
                validRange = nowcastingRange
                intervals = records.toMutableList()
                return
            }
            // Nowcasting comes first, then forecast intervals ending at or after the last nowcast
            // end. Straddling ones are copied and cut to start there: with nowcasting ending
            // 13:00, forecast 12:00–14:00 becomes 13:00–14:00, one ending before 13:00 is dropped,
            // and one ending exactly at 13:00 is cut to zero length and skipped.
            val result = records.toMutableList()
            for (item in this.intervals) {
                if (item.endMs < last.endMs) continue
                if (item.startMs < last.endMs) {
                    val trimmedInterval = WeatherPeriod(item)
                    trimmedInterval.name = "forecast"

                    trimmedInterval.createdMs = getUpdateTime()
                    trimmedInterval.startMs = last.endMs
                    // validRange is a separate TimeRange object, so it keeps the original forecast
                    // start while forecastRange moves to the end of the nowcasting block.
                    this.forecastRange?.start = last.endMs
                    if (trimmedInterval.startMs > trimmedInterval.endMs) {
                        ErrorReporter.apply {
                            put("trimmed.start", TimeUtils.formatTime(trimmedInterval.startMs))
                            put("trimmed.end", TimeUtils.formatTime(trimmedInterval.endMs))
                            report(IllegalStateException("trimmedInterval, start > end"))
                        }
                    } else if (trimmedInterval.startMs == trimmedInterval.endMs) {
                        continue
                    }
                    result.add(trimmedInterval)
                } else {
                    result.add(item)
                }
            }
            this.intervals = result
            return
        }
        // Reached when the first interval's start or the last interval's end is unset.
        ErrorReporter.report(IllegalStateException("ForecastWeather.fillNowcasting(), start or end time is missing"))
    }

    private fun submitLoadTask(request: WeatherRequest) {
        getLoader().setRequest(request)
    }

    /**
     * The resolved id is read before WeatherManager.loadWeather runs its callback;
     * refreshIfMatching then compares it and the record's location id with the event's resolved
     * id.
     */
    private fun onCacheChanged(e: Event) {
        Clock.threadController().assertThread()
        val event = e as WeatherCache.ChangeEvent
        val requestId = event.getRequestId()
        // Events after dispose, or while no location is selected, are ignored.
        if (disposed || location.locationId == null) return

        val geoId = location.getResolvedId()
        WeatherManager.loadWeather("forecast") { record ->
            refreshIfMatching(
                requestId,
                geoId,
                event,
                this,
                record
            )
        }
    }

    /**
     * Starts a fresh ForecastLoadTask, starts a fetch task that may reuse a running WeatherManager
     * task, and posts the default request to the loader on the location thread.
     */
    private fun startLoading() {
        Clock.threadController().assertThread()
        if (location.locationId == null) return

        startUpdateTask()
        val fetchTask = createFetchTask(false, -1, false)
        fetchTask.start()

        val loadTask = createDefaultTask()
        thread.post { submitLoadTask(loadTask) }
    }

    private fun submitFetchTask(request: WeatherRequest) {
        getLoader().setRequest(request)
    }

    /** The time the forecast covers, null while none is loaded. */
    fun getInterval(): TimeRange? = forecastRange

    /**
     * Returns -1 when no forecast or hour grid is loaded, or when gmt falls outside the grid.
     */
    private fun findForecastIndex(gmt: Long): Int {
        val range = forecastRange ?: return -1
        val computedHourGrid = hourGrid ?: return -1
        // Hours since the start of the forecast, counted from the whole hour.
        val hourIndex = floor((gmt - range.start / 3600000L * 3600000L) / 1000f / 60f / 60.0).toInt()
        return if (hourIndex !in 0..computedHourGrid.size - 1) -1 else computedHourGrid[hourIndex].toInt()
    }

    /**
     * Callers must check nowcastingRange first, as findIndex does. The end of the range is
     * exclusive.
     */
    private fun findNowcastIndex(gmt: Long): Int {
        val range = nowcastingRange ?: throw NullPointerException("range is null")
        val nowcastingGmtStart = range.start
        if (gmt < nowcastingGmtStart || gmt >= range.end) return -1
        // Nowcasting intervals are 15 minutes long.
        return ((gmt - nowcastingGmtStart) / 900000L).toInt()
    }

    /**
     * Cancelling the old task before storing the new one keeps a late result of the old task from
     * being applied.
     */
    private fun startUpdateTask() {
        Clock.threadController().assertThread()
        val task = ForecastLoadTask(this)
        task.setOnFinishCallbackFun { taskId -> clearUpdateTask(taskId) }

        loadTask?.cancel()
        loadTask = task
        task.start()
    }

    /**
     * Appends nhours copies of the interval index; zero hours adds nothing.
     */
    private fun fillHours(hourGrid: MutableList<Long>, nhours: Long, value: Long) {
        thread.assertThread()
        var hour = 0L
        while (hour < nhours) {
            hourGrid.add(value)
            hour++
        }
    }

    private fun clearUpdateTask(taskId: TaskResult) {
        loadTask = null
    }

    /**
     * Applies a forecast record: copies its error even when it has no weather, and replaces
     * intervals before the emptiness check, so an empty record leaves an empty list. Ranges and
     * update time are set only when the first start and last end are non-zero, and then the expiry
     * timer is re-armed.
     */
    private fun updateWeather(cacheRecord: WeatherCacheRecord) {
        thread.assertThread()
        val error = cacheRecord.error
        if (error != null) this.error = error
        val weatherCacheRecord = cacheRecord as ForecastWeatherRecord

        if (!weatherCacheRecord.hasWeather) return
        provider = weatherCacheRecord.getRequestTag()
        nowcast = weatherCacheRecord.getNowcast() ?: Nowcast()
        timestamp = cacheRecord.getDownloadMillis()
        val forecastIntervals = weatherCacheRecord.getIntervals()
        intervals = forecastIntervals.toMutableList()
        if (forecastIntervals.isEmpty()) {
            severe("forecastIntervals are empty, skipped")
            return
        }
        forecastStart = weatherCacheRecord.getForecastStart()
        val first = forecastIntervals[0]
        val last = forecastIntervals[forecastIntervals.size - 1]
        if (first.startMs == 0L || last.endMs == 0L) {
            ErrorReporter.report(IllegalStateException("ForecastWeather.updateWeather(), start or end time is missing"))
            return
        }
        forecastRange = TimeRange(first.startMs, last.endMs)
        validRange = TimeRange(first.startMs, last.endMs)
        updateTime = weatherCacheRecord.getUpdateTime()
        scheduleNextUpdate()
    }

    /**
     * Builds hourGrid from the first interval after the nowcasting block. Example: intervals
     * 10:00–13:00 at index 0 and 13:00–14:00 at index 1 give the grid [0, 0, 0, 1].
     */
    private fun buildHourGrid() {
        thread.assertThread()
        val n = intervals.size
        val gridStart = if (lastNowcastIndex != -1) lastNowcastIndex + 1 else 0
        if (intervals.isEmpty() || gridStart >= intervals.size) return
        // hourGrid is assigned before the loop, so an interval with from greater than to leaves a
        // partial grid.
        val grid = mutableListOf<Long>().also { hourGrid = it }

        val referenceIndex = TimeUtils.hourIndex(intervals[gridStart].startMs)
        // More than 500 intervals throws an IllegalStateException from check.
        check(n <= 500 && n >= 0) { "forecastPointCount is too big, value=$n" }
        var index = gridStart
        while (index < n) {
            val interval = intervals[index]
            val from = interval.startMs
            val to = interval.endMs
            if (from > to) {
                ErrorReporter.apply {
                    put("from", TimeUtils.formatTime(from))
                    put("to", TimeUtils.formatTime(to))
                    report(IllegalStateException("forecast interval, from > to"))
                }
                return
            }

            val fromIndex = TimeUtils.hourIndex(from)
            val nhours = TimeUtils.hourIndex(to) - fromIndex
            val hourIndex = fromIndex - referenceIndex
            // A gap or overlap between intervals is reported, but filling continues, so later grid
            // slots shift.
            if (hourIndex != grid.size.toLong()) {
                ErrorReporter.apply {
                    putLong("expectedHourIndex", hourIndex)
                    putInt("grid.length", grid.size)
                    report(IllegalStateException("ForecastWeather.buildHourGrid(), index mismatched"))
                }
            }
            // Intervals longer than 100 hours are not filled; the error is thrown rather than
            // reported when AdsState.bannerShown is true.
            if (nhours > 100L) {
                ErrorReporter.apply {
                    putLong("nhours", nhours)
                    put("from", TimeUtils.formatTime(from))
                    put("to", TimeUtils.formatTime(to))
                    put("location", location.getLastLocationId())
                    val info = location.currentInfo
                    put("name", info?.getName())
                    val e2 = IllegalStateException("nhours is too big")
                    if (AdsState.bannerShown) throw e2
                    report(e2)
                }
            } else {
                fillHours(grid, nhours, index.toLong())
            }
            index++
        }
    }

    /**
     * Forwards task-launch events to taskEvents only for forecast requests whose resolved id
     * matches the main location.
     */
    private fun onNewTask(e: Event) {
        Clock.threadController().assertThread()
        if (disposed || location.locationId == null) {
            return
        }
        val event = e as NewTaskEvent
        val task = event.task
        val weatherLoadTask = task as WeatherLoadTask
        val request = weatherLoadTask.request
        val requestId = request.requestId
        val main = this.location.mainInfo
        if (main?.id != request.resolvedId || requestId != "forecast") {
            return
        }
        taskEvents.dispatch(NewTaskEvent(weatherLoadTask))
    }

    /**
     * Order matters: updateWeather sets forecastRange, which fillNowcasting uses to choose merge
     * or replace, and buildHourGrid needs the lastNowcastIndex that fillNowcasting sets. A change
     * event is dispatched even when both records are missing.
     */
    private fun applyTaskResult(task: ForecastLoadTask) {
        thread.assertThread()
        if (json != null) return
        reset()
        val forecastRecord = task.getForecastRecord()
        val nowcastingRecord = task.getNowcastingRecord()
        if (forecastRecord == null && nowcastingRecord == null) {
            changeEvents.dispatch(DeltaEvent(Event.defaultType(), Any()))
            return
        }
        if (forecastRecord != null) {
            updateWeather(forecastRecord)
        }
        if (json == null && nowcastingRecord != null) {
            fillNowcasting(nowcastingRecord)
        }
        if (forecastRecord != null) {
            buildHourGrid()
        }
        changeEvents.dispatch(DeltaEvent(Event.defaultType(), Any()))
    }

    /**
     * Clears ranges, grid, error and intervals; provider, nowcast, timestamp and updateTime keep
     * their values. lastNowcastIndex becomes -1, so the grid starts at index 0 unless nowcasting
     * is merged.
     */
    private fun reset() {
        validRange = null
        nowcastingRange = null
        forecastRange = null
        hourGrid = null
        error = null
        forecastStart = 0
        intervals = mutableListOf()
        lastNowcastIndex = -1
    }

    private fun subscribeListeners() {
        WeatherManager.taskLaunchEvent.add(onNewTaskListener)
        WeatherManager.getWeatherCache().getChangeSignal().add(onCacheChangedListener)
        WeatherManager.forecastChangedEvent.add(onForecastChangedListener)
    }

    private fun unsubscribeListeners() {
        val task = loadTask
        if (task != null) {
            task.cancel()
            loadTask = null
        }
        WeatherManager.taskLaunchEvent.removeListener(onNewTaskListener)
        WeatherManager.getWeatherCache().getChangeSignal().removeListener(onCacheChangedListener)
        WeatherManager.forecastChangedEvent.removeListener(onForecastChangedListener)
    }

    /**
     * Example: updated 10 hours ago gives 36000 s, so the delay is (50400 − 36000) × 1000 =
     * 14400000 ms, and the timer gets 14401000. Updated 15 hours ago gives a negative delay and
     * marks the data expired at once. An update time in the future starts no timer.
     */
    private fun scheduleNextUpdate() {
        thread.assertThread()
        setExpired(false)
        refreshTimer.stop()
        if (getUpdateTime() == 0L) return
        val timeSinceUpdate = ((TimeUtils.now() - getUpdateTime()) / 1000f).toLong()
        if (timeSinceUpdate < 0) return
        val delay = (14 * 3600 - timeSinceUpdate) * 1000
        if (delay < 0) {
            setExpired(true)
            return
        }
        refreshTimer.delay = delay + 1000
        refreshTimer.repeatCount = 1
        refreshTimer.start()
    }

    /**
     * Reuses a WeatherManager task found for the same id, cache key and compute source, or else
     * creates a new WeatherLoadTask, and wraps it in a LoadTask that the caller must start.
     */
    fun createFetchTask(saved: Boolean, cacheTime: Long, ignoreServerCache: Boolean): Task2 {
        Clock.threadController().assertThread()
        val weatherRequest = createDefaultTask()
        weatherRequest.cacheTime = cacheTime
        weatherRequest.ignoreServerCache = ignoreServerCache
        weatherRequest.saved = saved
        val foundTask = WeatherManager.findTask(
            weatherRequest.abstractId,
            "forecast",
            weatherRequest.getCacheKeyField(),
            location.computeController.computeSource
        )
        val destroyTask = foundTask ?: WeatherLoadTask(weatherRequest).also {
            it.forceRefresh = location.computeController.computeSource
        }
        val task = LoadTask()
        task.add(destroyTask)
        return task
    }

    fun createDefaultTask(): WeatherRequest {
        Clock.threadController().assertThread()
        // Throws when no location is selected, so callers check locationId first.
        val id = location.locationId ?: throw IllegalArgumentException("location.mainId is null")
        return createLoadTask(id)
    }

    private fun createLoadTask(locationId: String?): WeatherRequest {
        Clock.threadController().assertThread()
        if (locationId == null) throw IllegalArgumentException("locationId is null")
        val provider = WeatherManager.buildRequestWithProvider(locationId, "forecast", sourceName)
        provider.updateTime = lastRequestTime
        provider.clientItem = location.clientId
        return provider
    }

    /**
     * Tries the nowcasting block first and falls back to the hour grid when gmt is outside it. An
     * index past the end of intervals is reported, then the hour-grid lookup is used. A gmt of 0
     * gives -1.
     */
    fun findIndex(gmt: Long): Int {
        thread.assertThread()
        if (gmt == 0L) return -1
        if (nowcastingRange != null) {
            val index = findNowcastIndex(gmt)
            if (index > intervals.size - 1) {
                ErrorReporter.apply {
                    put("gmt", TimeUtils.formatTime(gmt))
                    putInt("result", index)
                    putInt("forecastIntervals.size()", intervals.size)
                    put("forecastIntervals[0]", intervals[0].toString())
                    put("forecastIntervals[size - 1]", intervals[intervals.size - 1].toString())
                    put("nowcastingGmtRange", nowcastingRange?.toString())
                    report(IllegalStateException("Nowcasting index out of range"))
                }
            } else {
                if (index != -1) {
                    return index
                }
            }
        }
        return findForecastIndex(gmt)
    }

    /**
     * Returns NaN when no interval covers gmt. Otherwise starts from that interval's temperature
     * and, when a next interval exists, passes its temperature and the elapsed fraction, e.g. 0.25
     * at 12:15 in a 12:00–13:00 interval.
     */
    fun interpolate(gmt: Long): Float {
        thread.assertThread()
        val period = getIntervalAt(gmt) ?: return Float.NaN
        val weather = period.weather
        interpolator.setValue(weather.temperature.getValue())
        val nextPeriod = period.next
        if (nextPeriod != null) {
            val fraction = (gmt - period.startMs).toFloat() / (period.endMs - period.startMs)
            interpolator.interpolate(nextPeriod.weather.temperature, fraction)
        }
        return interpolator.getValue()
    }

    fun getLoader(): WeatherUpdater {
        thread.assertThread()
        return loader
    }

    fun getJson(): JsonObject? {
        return json
    }

    fun getIntervals(): MutableList<WeatherPeriod> {
        thread.assertThread()
        return intervals
    }

    fun getValidRange(): TimeRange? {
        thread.assertThread()
        return validRange
    }

    fun getProvider(): String? {
        thread.assertThread()
        return provider
    }

    fun getNowcastingProvider(): String? {
        thread.assertThread()
        return nowcastingProvider
    }

    fun getForecastRange(): TimeRange? {
        return forecastRange
    }

    fun getUpdateTime(): Long {
        thread.assertThread()
        return updateTime
    }

    fun getNowcast(): Nowcast {
        return nowcast
    }

    fun hasIntervals(): Boolean {
        thread.assertThread()
        return intervals.isNotEmpty()
    }

    fun isExpired(): Boolean {
        thread.assertThread()
        return expired
    }

    /**
     * A change event is dispatched only on a real change.
     */
    fun setExpired(expired: Boolean) {
        thread.assertThread()
        if (this.expired == expired) return
        this.expired = expired
        changeEvents.dispatch(DeltaEvent(Event.defaultType(), Any()))
    }

    /**
     * Like startLoading, but without the shared fetch task.
     */
    fun refreshNow() {
        Clock.threadController().assertThread()
        startUpdateTask()
        val loadTask = createDefaultTask()
        thread.post { submitFetchTask(loadTask) }
    }

    /**
     * Returns before the thread assertion when the value is unchanged.
     */
    fun setActive(active: Boolean) {
        if (this.active == active) return
        this.active = active
        thread.assertThread()
        getLoader().validate(active)
    }

    /**
     * A non-null JSON replaces loaded data with a record parsed from it. Nowcasting is not merged,
     * so the grid starts at index 0. Setting null only clears the field and marks weather dirty,
     * and the old data stays until the next task result.
     */
    fun setJson(json: JsonObject?) {
        if (this.json == json) return
        this.json = json
        location.getWeatherState().weatherDirty = true
        if (json != null) {
            reset()
            val id = location.requireCurrentInfo().id
            val record = ForecastWeatherRecord(id, "forecast", "yrno")
            record.readWeather(json)
            updateWeather(record)
            buildHourGrid()
            changeEvents.dispatch(DeltaEvent(Event.defaultType(), Any()))
        }
    }

    /**
     * With no location selected, only the stored time changes.
     */
    fun setLastRequestTime(time: Long) {
        if (lastRequestTime == time) return
        lastRequestTime = time
        if (location.locationId != null) {
            val defaultTask = createDefaultTask()
            getLoader().setRequest(defaultTask)
        }
    }

    fun setSourceName(name: String?) {
        Clock.threadController().assertThread()
        if (sourceName == name) return
        sourceName = name
        location.getWeatherState().weatherDirty = true
    }

    /**
     * True when any interval from now until the next local midnight is precipitating.
     */
    fun hasExpiredInterval(): Boolean {
        val timezoneHours = location.requireCurrentInfo().getTimeZone()
        val gmtStart: Long = TimeUtils.now()
        val utcDayStart = TimeUtils.localToGmt(
            TimeUtils.startOfDay(TimeUtils.nowLocal(timezoneHours)) + 86400000L,
            timezoneHours
        )
        val list = getIntervalsBetween(gmtStart, utcDayStart)
        val expiredInterval = list.find { interval ->
            interval.weather.sky.precipitation.isPrecipitating()
        }
        return expiredInterval != null
    }

    /**
     * Returns local now, unless TimeUtils.deltaDays(rangeStart, start) exceeds 5; then the local
     * start of the valid range is used, and the case is reported.
     */
    fun getFirstDay(): Long {
        thread.assertThread()
        val info = location.currentInfo ?: throw NullPointerException("location.info is null")
        val timezoneHours = info.getTimeZone()
        val start = TimeUtils.nowLocal(timezoneHours)
        val validRange = getValidRange() ?: return start
        if (AdsState.debugEnabled) return start
        val rangeStart = TimeUtils.toLocalTime(validRange.start, timezoneHours)
        val daysBetween = TimeUtils.deltaDays(rangeStart, start)
        if (daysBetween > 5) {
            // date is setWrong on computer probably
            ErrorReporter.report(IllegalStateException("Date is setWrong on computer probably"))
            return rangeStart
        }
        return start
    }

    /**
     * The last day is the local finish date, moved back one day when it ends at or before 15:00.
     * With deltaDays giving 3, the count is 4. Counts above 30 are capped, counts above 15 with
     * JSON set give 0, and non-positive counts give 0.
     */
    fun getDayCount(): Int {
        thread.assertThread()
        val validRange = getValidRange() ?: return 0
        val finishTimeGmt = getForecastStart()
        val time = if (finishTimeGmt == 0L) validRange.end else finishTimeGmt
        val info = location.currentInfo ?: throw IllegalStateException("location.info is null")
        val finishTime = TimeUtils.toLocalTime(time, info.getTimeZone())
        val firstDay = getFirstDay()
        var lastDayDate = finishTime
        if (TimeUtils.getHour(finishTime) <= 15) {
            lastDayDate -= 86400000L
        }

        var dayCount = TimeUtils.deltaDays(lastDayDate, firstDay).toInt() + 1
        if (dayCount > 30) {
            log("finishTime=${TimeUtils.formatDate(lastDayDate)}")
            log(".")
            severe("Unexpected day count, n=$dayCount")
            dayCount = 30
        }
        if (dayCount > 15 && json != null) {
            severe("Unexpected day count because weather was not updated")
            return 0
        }
        if (dayCount > 0) return dayCount
        return 0
    }

    fun getIntervalAt(gmt: Long): WeatherPeriod? {
        thread.assertThread()
        val index = findIndex(gmt)
        // Also guards against the hour grid pointing past the end of intervals.
        return if (index == -1 || index > intervals.size - 1) null else intervals[index]
    }

    fun getIntervalsBetween(from: Long, to: Long): MutableList<WeatherPeriod> {
        thread.assertThread()
        return intervalsBetween(intervals, from, to).toMutableList()
    }

    /**
     * The disposed flag stops listener handlers that fire before the posted unsubscribe runs.
     */
    fun dispose() {
        thread.assertThread()
        disposed = true
        refreshTimer.onTick.removeListener(onTimerTick)
        refreshTimer.stop()
        getLoader().dispose()
        Clock.threadController().post { unsubscribeListeners() }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("provider=" + getProvider() + "\nexpired=" + isExpired() + "\n")
        val size = intervals.size
        for (index in 0 until size) {
            val period = intervals.get(index)
            sb.append(index)
            sb.append("  ")
            sb.append(period.describe())
            sb.append("\n\n")
        }
        return sb.toString()
    }

    /**
     * Collects a clone of each child download's record through finish callbacks; on success it
     * posts applyTaskResult to the owner's thread.
     */
    class ForecastLoadTask(private val owner: ForecastWeather) : LoadTask() {
        private var forecastRecord: WeatherCacheRecord? = null
        private var nowcastingRecord: WeatherCacheRecord? = null

        /**
         * A failed task applies nothing, so earlier data stays.
         */
        override fun doFinish(e: TaskResult) {
            if (!isSuccess()) return

            owner.thread.post { notifyOwner() }
        }

        private fun notifyOwner() {
            if (isDisposed) return
            owner.applyTaskResult(this)
        }

        /**
         * Adds no children while JSON is set; the nowcasting download is added only when the
         * current provider key or the forecast provider key matches those strings.
         */
        override fun doInit() {
            super.doInit()
            if (owner.getJson() != null) return

            val forecastRequest = owner.createDefaultTask()
            val forecastTask = DownloadTask(forecastRequest)
            forecastTask.forceRefresh = getLocation().computeController.computeSource
            forecastTask.setOnFinishCallbackFun { copyForecastRecord(forecastTask, this) }
            add(forecastTask)
            if (getCurrentKey() != "foreca-nowcasting" && getForecastKey() != "foreca") return

            val nowcastingRequest = WeatherManager.buildRequestWithProvider(
                getLocation().locationId,
                "nowcasting",
                owner.sourceName
            )
            nowcastingRequest.clientItem = getLocation().clientId
            nowcastingRequest.clientItem = getLocation().clientId
            val nowcastingTask = DownloadTask(nowcastingRequest)
            nowcastingTask.forceRefresh = getLocation().computeController.computeSource
            nowcastingTask.setOnFinishCallbackFun { copyNowcastingRecord(nowcastingTask, this) }
            add(nowcastingTask)
        }

        /**
         * Stores a clone of the downloaded record, or null when the download produced none.
         */
        private fun copyForecastRecord(task: DownloadTask, loadTask: ForecastLoadTask) {
            val record = task.record
            loadTask.forecastRecord = record?.clone() as WeatherCacheRecord?
        }

        private fun copyNowcastingRecord(task: DownloadTask, loadTask: ForecastLoadTask) {
            val record = task.record
            loadTask.nowcastingRecord = record?.clone() as WeatherCacheRecord?
        }

        private fun getCurrentKey(): String? {
            return WeatherManager.resolveLocationProvider(owner.location.locationId, "current")
        }

        private fun getForecastKey(): String? {
            return WeatherManager.resolveLocationProvider(getLocation().locationId, "forecast")
        }

        fun getLocation(): LocationSelector {
            return owner.location
        }

        fun getForecastRecord(): WeatherCacheRecord? {
            return forecastRecord
        }

        fun getNowcastingRecord(): WeatherCacheRecord? {
            return nowcastingRecord
        }
    }

    companion object {
        /**
         * Starts a new update task only for forecast requests whose resolved id matches the
         * location's id or the loaded record's location id.
         */
        private fun refreshIfMatching(
            requestId: String?,
            geoId: String?,
            event: WeatherCache.ChangeEvent,
            weather: ForecastWeather,
            record: WeatherCacheRecord?
        ) {
            if (requestId != "forecast") return
            if (geoId != event.getResolvedId() && record?.getLocationId() != event.getResolvedId()) return
            weather.startUpdateTask()
        }
    }

}

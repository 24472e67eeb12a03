package app.weather2

import alerts.AlertReport
import app.location.LocationInfoFlags
import app.location.LocationSelector
import app.weather3.MomentWeather
import app.weather3.WeatherManager
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.task.LoadTask
import rs.core.task.TaskResult
import weather.CurrentWeatherRecord
import weather.WeatherCache

/**
 * The weather of a [LocationSelector]'s location (the selector's computeController): its current
 * weather ([current], read from WeatherManager's cache) and its forecast ([forecast]). It is read again when the selection or the location's info changes and when the cache
 * stores that location's current weather; each change reaches [changeSignal] as a DeltaEvent
 * carrying a [LocationWeatherDelta], on the selector's thread.
 */
class ForecastState(private val selector: LocationSelector) {
    @JvmField
    val changeSignal = EventDispatcher<Event>()

    /** The current weather of the selected location (its weather is cleared while the cache holds none). */
    @JvmField
    val current = PrimaryProvider(selector)
    @JvmField
    val currentWeather = current
    @JvmField
    val primary = current
    @JvmField
    val weather = current

    /** Canned weather JSON that the debug scenes and shots set for the current weather and the forecast (read by nothing). */
    val currentDom = WeatherDom()
    val forecastDom = WeatherDom()

    /** The selected location's forecast (and nowcasting) intervals. */
    @JvmField
    val forecast = ForecastWeather(selector)
    @JvmField
    val forecastWeather = forecast

    /** Read by the weather loads started for this location (WeatherUpdater, ForecastWeather); nothing sets it. */
    @JvmField
    var forceRefresh = false

    /** The forecast downloads' forceRefresh flag (ForecastWeather); nothing sets it. */
    @JvmField
    var computeSource = false

    /** Set by the widget and notification models; nothing reads them. */
    @JvmField
    var autoUpdate = false
    @JvmField
    var enabled = false

    /** The weather alerts that came with the current weather (null: none); each change reaches [onAlertReportChange]. */
    var alertReport: AlertReport? = null
        private set
    val onAlertReportChange = EventDispatcher<AlertReport?>()

    private var isDisposed = false

    /** Tells of each current-weather load that [refreshAll] starts: a start TaskResult whose task is that load. */
    val taskEvent = EventDispatcher<Event>()
    private var currentTask: LoadTask? = null

    /** The current-weather load that [refreshAll] started last, while it runs. */
    fun getCurrentTask(): LoadTask? = currentTask?.takeUnless { it.isFinished }

    private val cacheListener = ChangeListener<WeatherCache.ChangeEvent> { e ->
        if (e.getRequestId() == "current" && e.getResolvedId() == selector.getResolvedId()) reload()
    }

    init {
        WeatherManager.getWeatherCache().getChangeSignal().add(cacheListener)
    }

    /** Main thread: another location was selected. */
    fun onSelectionChange() {
        reload()
        // The forecast of the newly selected location is read and its loader pointed at it too.
        if (selector.locationId != null) forecast.refreshNow()
    }

    /** Main thread: the selected location's info changed; its server part names the station. */
    fun onInfoChange(delta: LocationInfoFlags) {
        if (delta.all || delta.server || delta.isStationInfo) reload()
    }

    /** Downloads the current weather and the forecast of the selected location again. */
    fun refreshAll(saved: Boolean, cacheTime: Long, ignoreServerCache: Boolean) {
        val task = current.createLoadTask(saved, cacheTime, ignoreServerCache)
        currentTask = task
        // Told before the start, so a listener hears the finish of a load that ends at once.
        taskEvent.dispatch(TaskResult(TaskResult.Kind.start()).also { it.setTarget(task) })
        task.start()
        forecast.createFetchTask(saved, cacheTime, ignoreServerCache).start()
    }

    fun reload() {
        if (isDisposed) return
        // A location not yet known to the repository has no weather to read.
        val id = if (selector.mainInfo == null) null else selector.getResolvedId()
        val record = id?.let {
            val request = WeatherManager.buildRequest(it, "current")
            WeatherManager.getWeatherCache().getOrCreateRecord(request, false)
        } as? CurrentWeatherRecord
        // The updater keeps the selected location's current request fresh.
        if (id != null) current.updater.setRequest(WeatherManager.buildRequest(id, "current"))
        // The weather is copied here and handed to the selector's thread.
        val weather = record?.weather?.clone() as MomentWeather?
        val report = record?.alertReport
        selector.threadController.post {
            if (isDisposed) return@post
            if (report !== alertReport) {
                alertReport = report
                onAlertReportChange.dispatch(report)
            }
            current.lastFetchMs = record?.getDownloadMillis() ?: 0L
            if (weather == null) current.weather.clear() else current.weather.copyFrom(weather)
            current.weather.providerId = weather?.providerId
            current.onChange.dispatch(Event(Event.defaultType()))
            changeSignal.dispatch(DeltaEvent(Event.defaultType(), LocationWeatherDelta()))
        }
    }

    fun dispose() {
        isDisposed = true
        current.dispose()
        forecast.dispose()
        WeatherManager.getWeatherCache().getChangeSignal().remove(cacheListener)
    }
}

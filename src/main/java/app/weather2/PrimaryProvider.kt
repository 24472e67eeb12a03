package app.weather2

import app.location.LocationSelector
import app.util.Clock
import app.weather.model.Nowcast
import app.weather3.MomentWeather
import app.weather3.WeatherLoadTask
import app.weather3.WeatherManager
import app.weather3.WeatherRequest
import rs.core.event.EventDispatcher
import rs.core.event.Event
import rs.core.task.LoadTask
import rs.core.task.Task2
import time.TimeUtils

/**
 * The current weather of a [LocationSelector] (its computeController.current): [weather] is filled
 * from WeatherManager's cache by [ForecastState], and [updater] keeps the "current" request fresh
 * while the provider is enabled.
 */
class PrimaryProvider(private val location: LocationSelector) {
    /** The current weather of the selected location; cleared while the cache holds none. */
    @JvmField
    val weather = MomentWeather()

    /** Dispatched on the selector's thread after [weather] changed. */
    @JvmField
    val onChange = EventDispatcher<Event>()

    /** Loads the selected location's "current" request again when it expires. */
    val updater = WeatherUpdater(location)

    /** Set by the widget model; nothing reads it. */
    @JvmField
    var autoLoad = false

    private var enabled = false

    /** When the cached current weather was downloaded (ForecastState.reload reads it; 0: none), as ForecastWeather.timestamp. */
    @JvmField
    var lastFetchMs = 0L

    val moment: MomentWeather
        get() = weather

    /** The provider of [weather] (null: none), read on the selector's thread as the weather is. */
    val providerId: String?
        get() = weather.providerId

    fun isLoaded(): Boolean = weather.hasWeather

    fun getNowMs(): Long = TimeUtils.now()

    fun getLinkInfo(): Nowcast? = weather.link

    /** Starts or stops the periodic updates; the updater is told only when the state changes. */
    fun setEnabled(enabled: Boolean) {
        if (this.enabled == enabled) return
        this.enabled = enabled
        updater.validate(enabled)
    }

    /**
     * A task that downloads the current weather: an already running matching download is joined
     * instead of starting a second one (as ForecastWeather.createFetchTask does for the forecast).
     */
    fun createLoadTask(saved: Boolean, cacheTime: Long, ignoreServerCache: Boolean): LoadTask {
        Clock.threadController().assertThread()
        val id = location.locationId ?: throw IllegalArgumentException("location.mainId is null")
        val request = WeatherManager.buildRequest(id, "current")
        request.cacheTime = cacheTime
        request.ignoreServerCache = ignoreServerCache
        request.saved = saved
        request.clientItem = location.clientId
        val forceRefresh = location.computeController.forceRefresh
        val found = WeatherManager.findTask(request.abstractId, "current", request.getCacheKeyField(), forceRefresh)
        val task = LoadTask()
        task.add(found ?: WeatherLoadTask(request).also { it.forceRefresh = forceRefresh })
        return task
    }

    /** The provider that [createRequest] asks (null: the location's own); the radar's weather row asks its nowcasting one. */
    var subtype: String? = null

    /** A request for the location's current weather from [subtype]'s provider (as ForecastWeather.createDefaultTask). */
    fun createRequest(): WeatherRequest {
        Clock.threadController().assertThread()
        val id = location.locationId ?: throw IllegalArgumentException("location.mainId is null")
        val request = WeatherManager.buildRequestWithProvider(id, "current", subtype)
        request.clientItem = location.clientId
        return request
    }

    /** While the screen is off, the widgets hold back the provider's updates by this much (ms); 0 = none. */
    fun setBackgroundDelay(ms: Long) = updater.setDownloadDelay(ms)

    fun dispose() {
        updater.dispose()
    }
}

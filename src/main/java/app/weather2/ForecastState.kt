package app.weather2

import app.location.LocationInfoFlags
import app.location.LocationSelector
import app.weather3.MomentWeather
import app.weather3.WeatherManager
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher
import weather.CurrentWeatherRecord
import weather.WeatherCache

/**
 * The weather of a [LocationSelector]'s location: its current weather, read from WeatherManager's
 * cache. It is read again when the selection or the location's info changes and when the cache
 * stores that location's current weather; each change reaches [changeSignal] as a DeltaEvent
 * carrying a [LocationWeatherDelta], on the selector's thread.
 */
class ForecastState(private val selector: LocationSelector) {
    @JvmField
    val changeSignal = EventDispatcher<Event>()

    /** The current weather of the selected location; cleared while the cache holds none. */
    @JvmField
    val currentWeather = MomentWeather()

    /** Read by the weather loads started for this location (WeatherUpdater, ForecastWeather); nothing sets it. */
    @JvmField
    var forceRefresh = false

    /** The forecast downloads' forceRefresh flag (ForecastWeather); nothing sets it. */
    @JvmField
    var computeSource = false

    private var isDisposed = false

    private val cacheListener = ChangeListener<WeatherCache.ChangeEvent> { e ->
        if (e.getRequestId() == "current" && e.getResolvedId() == selector.getResolvedId()) reload()
    }

    init {
        WeatherManager.getWeatherCache().getChangeSignal().add(cacheListener)
    }

    /** Main thread: another location was selected. */
    fun onSelectionChange() {
        reload()
    }

    /** Main thread: the selected location's info changed; its server part names the station. */
    fun onInfoChange(delta: LocationInfoFlags) {
        if (delta.all || delta.server || delta.isStationInfo) reload()
    }

    private fun reload() {
        if (isDisposed) return
        // A location not yet known to the repository has no weather to read.
        val id = if (selector.mainInfo == null) null else selector.getResolvedId()
        val record = id?.let {
            val request = WeatherManager.buildRequest(it, "current")
            WeatherManager.getWeatherCache().getOrCreateRecord(request, false)
        } as? CurrentWeatherRecord
        // The weather is copied here and handed to the selector's thread.
        val weather = record?.weather?.clone() as MomentWeather?
        selector.threadController.post {
            if (isDisposed) return@post
            if (weather == null) currentWeather.clear() else currentWeather.copyFrom(weather)
            changeSignal.dispatch(DeltaEvent(Event.defaultType(), LocationWeatherDelta()))
        }
    }

    fun dispose() {
        isDisposed = true
        WeatherManager.getWeatherCache().getChangeSignal().remove(cacheListener)
    }
}

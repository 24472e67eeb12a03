/*
 * Tracks the location one client has selected and keeps two copies of it in step: main-thread
 * fields (locationId, mainInfo, isHome) and controller-thread fields (currentInfo, selectedId,
 * pendingId, isRefreshing, isAuto). selectLocation resolves the id on the main thread through
 * LocationManager2 and LocationRepository, then posts a sealed snapshot to threadController, where
 * the thread-side fields are written. Each change sets flags in a PendingState, and dispatchUpdate
 * sends them as one DeltaEvent on eventBus. Listeners on the main info, the manager and
 * forecastState repeat this cycle when their sources change, until dispose sets isDisposed and
 * detaches them.
 */
package app.location

import app.util.Clock
import app.weather2.ForecastState
import app.weather2.LocationWeatherDelta
import app.map.GeoPoint
import app.astro.SunCalculator
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher
import rs.core.event.Event as ItemSource
import rs.core.thread.ThreadController
import config.FeatureFlags
import time.TimeUtils
import yo.core.options.AppOptions

class LocationSelector(val locationManager: LocationManager2, clientItem: String) {
    @JvmField
    val clientId: String
    @JvmField
    val clientItem: String
    val threadController: ThreadController
    @JvmField
    val eventBus: EventDispatcher<DeltaEvent> = EventDispatcher<DeltaEvent>()
    val onChange get() = eventBus
    @JvmField
    val forecastState: ForecastState

    /** The location's weather under the name that its readers use: the same object as [forecastState]. */
    @JvmField
    val computeController: ForecastState
    /**
     * Created on the first isBeforeTime call and then reused; setTime changes its state, so it is
     * used only from the controller thread.
     */
    val sunMoonStateComputer: SunCalculator by lazy { SunCalculator() }

    /**
     * The setter is private and, through checkNotNull, rejects null.
     */
    var locationId: String? = null
        get() {
            Clock.mainThread().assertThread()
            return field
        }
        private set(value) {
            checkNotNull(value)
            require(CityIdResolver.denormalize(value) != "")
            field = value
        }

    var mainInfo: LocationInfo? = null
        get() {
            Clock.mainThread().assertThread()
            return field
        }
        private set

    var currentInfo: LocationInfo? = null
        get() {
            threadController.assertThread()
            return field
        }
        private set

    var isHome: Boolean = false
        get() {
            Clock.mainThread().assertThread()
            return field
        }
        private set

    var isRefreshing: Boolean = false
        get() {
            threadController.assertThread()
            return field
        }
        private set

    var isAuto: Boolean = false
        get() {
            threadController.assertThread()
            return field
        }
        private set

    /**
     * isPending, hasOverride and accuracy have no thread checks, but the code here writes them
     * only inside blocks posted to threadController.
     */
    var isPending: Boolean = false

    var isDisposed: Boolean = false
        private set

    var hasOverride: Boolean = false

    /**
     * Holds a time-zone offset in hours: either the main info's getTimeZone() or the default
     * offset divided by 60.
     */
    var accuracy: Float = 0f

    var selectedId: String? = null
        get() {
            threadController.assertThread()
            return field
        }
        private set

    var pendingId: String? = null
        get() {
            threadController.assertThread()
            return field
        }
        private set

    private var lastLocationId: String? = null
    private var isSubscribed: Boolean = false
    /**
     * Created on demand by getWeatherState and nulled by dispatchUpdate, so flags set between two
     * dispatches are merged into one event.
     */
    private var weatherState: PendingState? = null

    init {
        // The one constructor argument is stored as both clientId and clientItem.
        clientId = clientItem
        this.clientItem = clientItem
        // Construction throws when Clock supplies no thread controller.
        threadController = Clock.threadController() ?: throw NullPointerException("threadController is null")
        // The ForecastState is given this selector; computeController refers to the same object.
        forecastState = ForecastState(this)
        computeController = forecastState
    }

    /**
     * Returns true only when currentInfo has a dataSource point and the sun's altitude at that
     * time is below 0 (for example -3.2 gives true). It returns false when there is no info or no
     * point.
     */
    fun isBeforeTime(time: Long): Boolean {
        threadController.assertThread()
        val info: LocationInfo? = currentInfo
        if (info != null) {
            val pos: GeoPoint? = info.dataSource
            if (pos != null) {
                sunMoonStateComputer.setTime(time)
                val state = sunMoonStateComputer.getSunPosition(pos)
                if (state.altitude < 0.0) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Main-thread half of a selection. An unchanged normalized id only posts glCallback. Every
     * path that returns without throwing posts glCallback to threadController or runs it inside
     * the posted block.
     */
    fun selectLocation(locationId: String, glCallback: () -> Unit) {
        Clock.mainThread().assertThread()
        val normalizedId: String = CityIdResolver.normalize(locationId)
        if (this.locationId == normalizedId) {
            threadController.post(glCallback)
            return
        }
        this.locationId = normalizedId
        // Adds managerListener only once; dispose removes it only when this flag is set.
        if (!isSubscribed) {
            isSubscribed = true
            locationManager.changeSignal.add(managerListener)
        }
        val resolvedId = locationManager.resolveId(this.locationId) ?: throw RuntimeException("resolvedId is null")
        val newMainInfo: LocationInfo? = LocationRepository.findById(resolvedId)
        // True only for the "#home" id while geo is active and both feature flags allow location.
        val homePending: Boolean = "#home" == this.locationId && locationManager.isGeoActive() && FeatureFlags.isGeoLocationAvailable() && FeatureFlags.isLocationPermitted
        isHome = homePending
        val autoPending: Boolean = locationManager.fixedHomeId == null
        val lastId: String? = locationManager.gpsLocator.locationId
        // An info without a server returns here after locationId and isHome are already updated,
        // but before mainInfo and the thread-side state change.
        if (newMainInfo != null && !newMainInfo.hasServer()) {
            threadController.post(glCallback)
            return
        }
        // Moves infoListener from the old main info to the new one, so only the selected info
        // reports changes.
        this.mainInfo?.events?.remove(this.infoListener)
        mainInfo = newMainInfo
        this.mainInfo?.events?.add(this.infoListener)
        val isNotPrivacy = isHomeAllowed(checkNotNull(this.locationId))
        val hasOverride = newMainInfo != null && (newMainInfo.id == "#home" || newMainInfo.id == locationManager.getHomeId())

        // Falls back to the default offset when the home location is used or no info is known
        val currentOffset: Float = if (!isNotPrivacy && newMainInfo != null) {
            newMainInfo.getTimeZone()
        } else {
            TimeUtils.defaultTimeZoneOffset() / 60f
        }
        // On the controller thread the info object is used directly; from any other thread a copy
        // is used. Either way it is sealed before it crosses threads.
        val currentInfo: LocationInfo? = if (threadController.isCurrentThread()) newMainInfo else newMainInfo?.copy()
        currentInfo?.seal()
        threadController.post {
            if (this.isDisposed) {
                glCallback()
                return@post
            }
            // Here locationId is the function parameter as it was passed, not the normalized
            // property, whose getter would assert the main thread.
            if (selectedId == locationId) {
                glCallback()
                return@post
            }
            this.selectedId = locationId
            this.hasOverride = hasOverride
            this.pendingId = resolvedId
            this.isPending = isNotPrivacy
            this.accuracy = currentOffset
            if (!forecastState.changeSignal.has(this.weatherListener)) {
                forecastState.changeSignal.add(this.weatherListener)
            }
            if (currentInfo != null) {
                // A fresh LocationInfo filled by copyFrom becomes currentInfo, apart from the
                // sealed snapshot.
                val info = LocationInfo(Location2())
                info.copyFrom(currentInfo)
                this.currentInfo = info
            }
            isRefreshing = homePending
            isAuto = autoPending
            this.lastLocationId = lastId
            // Location and weather are flagged dirty and dispatched before glCallback runs, so
            // listeners see the new state first.
            val state: PendingState = this.getWeatherState()
            state.locationDirty = true
            state.weatherDirty = true
            dispatchUpdate()
            glCallback()
        }
        // Runs on the main thread right after posting, without waiting for the posted block.
        this.forecastState.onSelectionChange()
    }

    fun getId(): String? = locationId

    fun select(locationId: String, glCallback: () -> Unit) = selectLocation(locationId, glCallback)

    /** The selected location's time zone. */
    fun getTimeZone(): TimeZoneOffset = TimeZoneOffset(requireCurrentInfo().getTimeZone())

    /** A time zone as its offset from GMT in hours. */
    class TimeZoneOffset(val hours: Float) {
        // Whole hours multiplied by 3,600,000, truncated toward zero: 5.5 gives 19,800,000 ms and
        // -3.5 gives -12,600,000 ms.
        fun getOffsetMillis(): Long = (hours * 3_600_000L).toLong()
    }

    fun getManager(): LocationManager2 = locationManager

    /**
     * While refreshing, the GPS locator's id captured at selection takes precedence. Otherwise it
     * returns the city id of currentInfo's parent, or null when there is none.
     */
    fun getLastLocationId(): String? {
        threadController.assertThread()
        if (isRefreshing) {
            val id = lastLocationId
            if (id != null) {
                return id
            }
        }
        return currentInfo?.getParent()?.getCityId()
    }

    /**
     * These require* accessors throw IllegalStateException when the field is null.
     */
    fun requireSelectedId(): String {
        return checkNotNull(selectedId)
    }

    fun requireCurrentInfo(): LocationInfo {
        return checkNotNull(currentInfo)
    }

    /**
     * Whether it rains at the current location at [date] (its local time): on the location's today
     * a loaded current weather with rain says so, else the forecast interval covering [date];
     * false when none covers it. Rain is the precipitation mode "rain", as the weather cache's
     * "rain" id matches it.
     */
    fun isRaining(date: Long): Boolean {
        // Throws when nothing is selected, through requireCurrentInfo.
        val timeZone = requireCurrentInfo().getTimeZone()
        val current = computeController.current
        if (TimeUtils.deltaDays(TimeUtils.nowLocal(timeZone), date) == 0L && current.isLoaded() &&
            current.weather.sky.precipitation.isRain()) return true
        val period = computeController.forecast.getIntervalAt(TimeUtils.localToGmt(date, timeZone))
        return period != null && period.weather.sky.precipitation.isRain()
    }

    fun requireMainInfo(): LocationInfo {
        return checkNotNull(mainInfo)
    }

    /**
     * Resets only the controller-thread side and detaches weatherListener. locationId and mainInfo
     * keep their values, so a later selectLocation with the same id takes the early return at the
     * top.
     */
    fun clearSelection() {
        threadController.assertThread()
        this.selectedId = null
        this.pendingId = null
        if (currentInfo != null) {
            currentInfo = null
        }
        if (forecastState.changeSignal.has(this.weatherListener)) {
            forecastState.changeSignal.remove(this.weatherListener)
        }
        isRefreshing = false
        isAuto = false
        lastLocationId = null
        val state: PendingState = this.getWeatherState()
        state.locationDirty = true
        state.weatherDirty = true
        dispatchUpdate()
    }

    fun getParentInfo(): LocationInfo? {
        return currentInfo?.getParent()
    }

    fun selectLocationDefault(locationId: String) {
        // Selects with a callback that does nothing.
        selectLocationAsync(locationId) {  }
    }

    /** Dropped, glCallback too, once the controller is disposed (its window gone): its block would run inline here, off its thread. */
    fun selectLocationAsync(locationId: String, glCallback: () -> Unit) {
        Clock.mainThread().post { if (!threadController.isDisposed) selectLocation(locationId, glCallback) }
    }

    /**
     * Falls back to the manager's resolution of locationId until a main info has been found.
     */
    fun getResolvedId(): String? {
        Clock.mainThread().assertThread()
        return if (mainInfo == null) locationManager.resolveId(locationId) else mainInfo?.id
    }

    fun getWeatherState(): PendingState {
        val state = weatherState
        if (state != null) return state
        val created = PendingState()
        weatherState = created
        return created
    }

    /** Marks the location, its info and its weather changed, and dispatches that at once. */
    fun invalidate() {
        val state = getWeatherState()
        state.locationDirty = true
        state.infoDirty = true
        state.weatherDirty = true
        dispatchUpdate()
    }

    /**
     * Reached only from infoListener's posted block: it marks the state loaded and dispatches it.
     */
    private fun finishLoad() {
        threadController.assertThread()
        getWeatherState().loaded = true
        dispatchUpdate()
    }

    /**
     * True only when the id is "#home", it resolves to an info with a server, and
     * AppOptions.isHomeOverride() is not false. checkNotNull throws when the manager cannot
     * resolve the id.
     */
    private fun isHomeAllowed(locationId: String): Boolean {
        Clock.mainThread().assertThread()
        val resolvedId = checkNotNull(locationManager.resolveId(locationId))
        val c: LocationInfo? = LocationRepository.findById(resolvedId)
        if (locationId == "#home" && c != null && c.hasServer()) {
            if (AppOptions.isHomeOverride() != false || AppOptions.isHomeOverride() == true) {
                return true
            }
        }
        return false
    }

    /**
     * Does nothing when no state is pending. weatherState is cleared before dispatching, so a
     * listener that calls getWeatherState during the dispatch starts a new batch.
     */
    fun dispatchUpdate() {
        threadController.assertThread()
        val state = weatherState ?: return
        val d = DeltaEvent(ItemSource.defaultType(), state)
        weatherState = null
        eventBus.dispatch(d)
    }

    /**
     * Runs on the main thread when the main info changes. It throws if mainInfo is unset, takes
     * the offset and a sealed snapshot, and posts the controller-side update. Then it forwards the
     * delta to forecastState at once.
     */
    private val infoListener = object : ChangeListener<ItemSource> {
        override fun onEvent(value: ItemSource) {
            Clock.mainThread().assertThread()
            val delta = (value as DeltaEvent).delta as LocationInfoFlags
            if (this@LocationSelector.isDisposed) {
                return
            }
            val main: LocationInfo = this@LocationSelector.mainInfo ?: throw IllegalStateException("myMainInfo is null")

            // Read on the main thread here, and written on the controller thread as in
            // selectLocation.
            val offset = main.getTimeZone()
            val info: LocationInfo = if (!threadController.isCurrentThread()) main.copy() else main
            info.seal()
            threadController.post {
                if (!this@LocationSelector.isDisposed) {
                    this@LocationSelector.accuracy = offset
                    if (this@LocationSelector.currentInfo != info) {
                        // When currentInfo is null, nothing is copied, but finishLoad still
                        // dispatches.
                        this@LocationSelector.currentInfo?.copyFrom(info)
                    }
                    this@LocationSelector.finishLoad()
                }
            }
            this@LocationSelector.forecastState.onInfoChange(delta)
        }
    }

    /**
     * If the pending state already holds a weather delta, the two are not merged: a new delta with
     * cleared set to true replaces them both.
     */
    private val weatherListener = object : ChangeListener<ItemSource> {
        override fun onEvent(value: ItemSource) {
            threadController.assertThread()
            var delta = (value as DeltaEvent).delta as LocationWeatherDelta
            if (getWeatherState().weatherDelta != null) {
                delta = LocationWeatherDelta()
                delta.cleared = true
            }
            getWeatherState().weatherDelta = delta
            dispatchUpdate()
        }
    }

    /**
     * Ignores deltas with neither an info change nor a location change. Otherwise it re-resolves
     * the id and throws when no info exists. Its isHome test leaves out the feature-flag checks
     * used in selectLocation.
     */
    private val managerListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            Clock.mainThread().assertThread()
            val delta = value.delta as LocationDelta
            if (this@LocationSelector.isDisposed || !delta.infoChanged() && !delta.locationChanged()) {
                return
            }
            val resolvedId: String = checkNotNull(locationManager.resolveId(this@LocationSelector.locationId))
            val newMainInfo: LocationInfo = LocationRepository.findById(resolvedId)
                ?: throw IllegalStateException("LocationInfo not found, id=$resolvedId")
            if (this@LocationSelector.mainInfo != newMainInfo) {
                this@LocationSelector.mainInfo?.events?.remove(this@LocationSelector.infoListener)
                newMainInfo.events.add(this@LocationSelector.infoListener)
                this@LocationSelector.mainInfo = newMainInfo
            }
            val homeLocationSelected: Boolean =
                "#home" == this@LocationSelector.locationId && locationManager.isGeoActive()
            isHome = homeLocationSelected
            val lastId: String? = locationManager.gpsLocator.locationId
            val autoFavorite = locationManager.fixedHomeId == null
            val isNotPrivacy: Boolean = isHomeAllowed(checkNotNull(this@LocationSelector.locationId))

            val currentOffset: Float = if (isNotPrivacy) {
                TimeUtils.defaultTimeZoneOffset() / 60f
            } else {
                newMainInfo.getTimeZone()
            }
            val isHomeInfo: Boolean = newMainInfo.id == "#home" || newMainInfo.id == locationManager.getHomeId()
            val currentInfo: LocationInfo =
                if (!threadController.isCurrentThread()) newMainInfo.copy() else newMainInfo
            currentInfo.seal()

            // Unlike selectLocation, this block keeps selectedId and sets the info and location
            // dirty flags from the delta rather than the weather flag.
            threadController.post {
                if (!this@LocationSelector.isDisposed) {
                    this@LocationSelector.isPending = isNotPrivacy
                    this@LocationSelector.accuracy = currentOffset
                    this@LocationSelector.hasOverride = isHomeInfo
                    this@LocationSelector.pendingId = resolvedId
                    val info = LocationInfo(Location2())
                    info.copyFrom(currentInfo)
                    this@LocationSelector.currentInfo = info
                    this@LocationSelector.isRefreshing = homeLocationSelected
                    this@LocationSelector.lastLocationId = lastId
                    this@LocationSelector.isAuto = autoFavorite
                    this@LocationSelector.getWeatherState().infoDirty = delta.infoChanged()
                    this@LocationSelector.getWeatherState().locationDirty = delta.locationChanged()
                    this@LocationSelector.dispatchUpdate()
                }
            }
            this@LocationSelector.forecastState.onSelectionChange()
        }
    }

    /**
     * Must run on the controller thread. isDisposed is set first, so posted blocks and listeners
     * that are still queued return early. The main-thread subscriptions are removed in a post,
     * because the mainInfo getter asserts the main thread.
     */
    fun dispose() {
        threadController.assertThread()
        isDisposed = true
        forecastState.changeSignal.remove(weatherListener)
        forecastState.dispose()
        Clock.mainThread().post {
            mainInfo?.events?.remove(this.infoListener)
            if (isSubscribed) {
                locationManager.changeSignal.remove(this.managerListener)
            }
        }
    }
}

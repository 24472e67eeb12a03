package app.moment

import app.location.LocationSelector
import app.location.PendingState
import app.time.ForecastState
import app.time.Timer
import app.weather3.MomentWeather
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher
import rs.core.thread.Validator

/**
 * The moment model of one view: the location (a [LocationSelector]), the moment shown there and
 * the weather at it. What changes is collected in one [MomentModelDelta] and handed to the
 * listeners of [onChange] in one DeltaEvent, on commit() or on the validation that the first
 * change schedules.
 */
class ModelChangeSet(@JvmField val location: LocationSelector, @JvmField val name: String) {
    @JvmField
    val moment = ForecastState()

    /** The weather shown: the location's current weather (the forecast's at a moment other than now), or the debug weather while it is set. */
    @JvmField
    val weather = MomentWeather()

    @JvmField
    val onChange = EventDispatcher<DeltaEvent>()

    // The same dispatcher under the names that the callers use.
    @JvmField
    val changeEvent = onChange
    @JvmField
    val deltaDispatcher = onChange
    @JvmField
    val deltaEvent = onChange
    @JvmField
    val listeners = onChange

    /** Ticks once a minute while the model is attached, so that a live moment moves on. */
    @JvmField
    val dayTimer = Timer(60_000L)

    @JvmField
    val weatherController = WeatherController()

    @JvmField
    val seasonController = SeasonController()
    val sunTimes get() = seasonController

    /** The debug clock of the screenshot shots. */
    @JvmField
    val timeController = TimeController()

    /** The sun and moon at the moment; kept current while the model is attached. */
    @JvmField
    val astro = SunMoonController(this)
    val astroController get() = astro

    /** The day of the moment: its season, sun and moon times, temperature range and rain. */
    @JvmField
    val momentWeather = app.moment.MomentWeather(this)
    val controller get() = weatherController

    // the location's climate (MigratoryBirdsPart's season curve)
    fun getClimate(): app.season.Climate = app.season.Climate(location)

    /** How the model's texts show times; nothing sets them (README). */
    @JvmField
    val options = Options()

    class Options {
        @JvmField
        var isAbsoluteTime = false
        /** The street life's crowd level (StreetLife.crowdLevel): nothing sets it, so it keeps the street's default 2. */
        @JvmField
        var crowdLevel = 2
    }

    private var pendingDelta: MomentModelDelta? = null
    private val validator = Validator({ commit() }, name, location.threadController)
    private var isAttached = false
    var isDisposed = false
        private set

    /** Whether the model is locked (the phone screen's compact mode hides its forecast button then); no rule shown: never. */
    fun isLocked() = false

    /** The pending delta, created on first access with its dispatch scheduled. */
    val delta: MomentModelDelta
        get() {
            pendingDelta?.let { return it }
            val created = MomentModelDelta()
            pendingDelta = created
            scheduleValidate()
            return created
        }

    fun hasPendingChanges(): Boolean = pendingDelta != null

    /** Hands the pending delta to the listeners; does nothing while none is pending. */
    fun commit() {
        val d = pendingDelta ?: return
        pendingDelta = null
        onChange.dispatch(DeltaEvent(Event.defaultType(), d))
    }

    /** Reads the location, the moment's time zone and the weather again. */
    fun invalidateAll() {
        delta.all = true
        readLocation()
        weatherController.update()
    }

    /** Commits on the location's thread, once, after the changes made until then. */
    fun scheduleValidate() {
        validator.invalidate()
    }

    fun invalidate() = scheduleValidate()

    fun load() {
        invalidateAll()
        commit()
    }

    fun initialize() = load()

    /** An attached model follows its location and its moment; a detached one keeps its state. */
    fun setAttached(value: Boolean) {
        if (isAttached == value || isDisposed) return
        isAttached = value
        if (value) {
            location.eventBus.add(locationListener)
            moment.onChange.add(momentListener)
            location.forecastState.forecast.changeEvents.add(forecastListener)
            dayTimer.onTick.add(timerListener)
            dayTimer.start()
            astro.setEnabled(true)
            momentWeather.setEnabled(true)
            invalidateAll()
        } else {
            location.eventBus.remove(locationListener)
            moment.onChange.remove(momentListener)
            location.forecastState.forecast.changeEvents.remove(forecastListener)
            dayTimer.onTick.remove(timerListener)
            dayTimer.stop()
            astro.setEnabled(false)
            momentWeather.setEnabled(false)
        }
    }

    fun detach() = setAttached(false)

    fun dispose() {
        detach()
        momentWeather.dispose()
        isDisposed = true
        validator.cancel()
        pendingDelta = null
        onChange.removeAll()
    }

    private fun readLocation() {
        // The selector's offset is the one that its location is shown in (the device's or the
        // location's own).
        if (location.currentInfo != null) moment.setTimeZone(location.accuracy)
    }

    private val locationListener = ChangeListener<DeltaEvent> { e ->
        val state = e.delta as PendingState
        if (state.locationDirty || state.infoDirty || state.loaded) {
            delta.locationChanged = true
            delta.locationDelta = state
            readLocation()
        }
        if (state.weatherDirty || state.weatherDelta != null) weatherController.update()
    }

    private val momentListener = ChangeListener<ForecastState> {
        delta.timeChanged = true
        delta.momentModel = moment
        weatherController.update()
    }

    // The location's forecast (one object for the selector's life) changes on the location's thread, as the delta does.
    private val forecastListener = ChangeListener<Event> { delta.forecastChanged = true }

    private val timerListener = ChangeListener<Timer> {
        if (moment.isLive()) delta.timeChanged = true
    }

    // A model is attached from its creation: the widgets' and the notification's models are never attached by their
    // owners (only detached on dispose), and the sun and moon are read from them (SunMoonController is enabled here).
    init {
        setAttached(true)
    }

    /** Copies the location's current weather, the forecast's at a moment other than now (or the debug weather) into [weather]; on from the model's creation, as only MomentSession turns it on. */
    inner class WeatherController {
        private var isEnabled = true
        private var debugWeather: MomentWeather? = null

        /** The debug weather is shown instead of the location's. */
        val isDebug: Boolean get() = debugWeather?.hasWeather == true

        fun setDebugWeather(value: MomentWeather?) {
            debugWeather = value
            update()
        }

        fun setEnabled(value: Boolean) {
            if (isEnabled == value) return
            isEnabled = value
            update()
        }

        fun update() {
            if (!isEnabled || isDisposed) return
            // a moment other than now that the forecast covers shows the forecast's weather at it
            val interval = if (moment.isLive()) null else location.forecastState.forecast.getIntervalAt(moment.getGmt())
            val source = if (isDebug) debugWeather!! else interval?.weather ?: location.forecastState.currentWeather.weather
            weather.copyFrom(source)
            weather.update()
            delta.weatherChanged = true
        }
    }

    /**
     * The shots' debug clock: how the moment's time would be driven is shown nowhere, so it runs at
     * speed 1 and leaves the moment at the real time.
     */
    class TimeController {
        val speed = 1f

        fun setTime(time: Long) {
        }

        fun start() {
        }

        fun stop() {
        }

        fun reset() {
        }

        /** The user picked a time by hand (the forecast panel). */
        fun onManualChange() {
        }

        /** The live button was pressed (the moment then goes live); no rule shown: nothing more. */
        fun onLiveButton() {
        }
    }

    /** A season id (one of SeasonMap's) that the landscape shows instead of the location's while set. */
    inner class SeasonController {
        private var debugId: String? = null

        fun getDebugSeasonId(): String? = debugId

        fun setDebugSeasonId(value: String?) {
            debugId = value
        }

        /** The promo scenes' season: the debug season. */
        fun setSeasonId(value: String?) = setDebugSeasonId(value)
    }
}

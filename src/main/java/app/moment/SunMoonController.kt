/*
 * Supplies the sun and moon state for the model's moment at the current location, using a
 * SunCalculator created on first use. Reads go through ensureApplied, which recomputes only after
 * invalidate. Location bus events, moment changes and timer ticks all call invalidate, which also
 * flags the change in the model delta. The 5-second timer exists only while the controller is both
 * enabled and visible, and it runs only while the moment is live. A phase set from outside
 * replaces the computed phase after each computation.
 */
package app.moment

import app.astro.AstroUtils
import app.astro.RiseSetTimes
import app.astro.SunCalculator
import app.astro.SunMoonState
import app.util.CacheBuster
import app.time.ForecastState
import app.time.Timer
import app.util.Clock
import time.TimeUtils
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent

class SunMoonController(private val momentModel: ModelChangeSet) {
    private val sunMoonLazy = lazy { SunCalculator() }

    lateinit var sunMoonState: SunMoonState
    private var updateTimer: Timer? = null
    private var active = false
    /**
     * True once the state matches the moment; invalidate clears it, and the next read recomputes.
     */
    private var dirty = false
    private var enabled = false
    private var phase = Double.NaN
    private var sunAngle = Float.NaN

    /**
     * Takes the calculator's state object, reapplies a fixed phase and forces the next read to
     * recompute.
     */
    private fun updateState() {
        sunMoonState = sunMoonLazy.value.state
        if (!phase.isNaN()) {
            sunMoonState.phase = phase
        }
        invalidate()
    }

    fun ensureApplied() {
        if (dirty) return
        applyMoment()
        dirty = true
    }

    /**
     * With no location info nothing is computed and the old state stays. The timer is stopped, and
     * started again only for a live moment, so a moment that is not live leaves it stopped.
     */
    private fun applyMoment() {
        val info = momentModel.location.currentInfo ?: return
        val gmt = momentModel.moment.getGmt()
        sunMoonLazy.value.setGmt(gmt)
        sunMoonLazy.value.computeState(info.dataSource)
        if (!sunAngle.isNaN()) {
            sunMoonState.sun.elevation = sunAngle
        }
        if (!phase.isNaN()) {
            sunMoonState.phase = phase
        }
        updateTimer?.let {
            it.stop()
            if (momentModel.moment.isLive()) it.start()
        }
    }

    fun deactivate() {
        setEnabled(false)
    }

    fun invalidate() {
        dirty = false
        momentModel.delta.sunMoonChanged = true
    }

    val isDaylight: Boolean get() {
        ensureApplied()
        // True when the sun elevation is zero or above.
        return sunMoonState.sun.elevation >= 0
    }

    /** South of the equator: latitude below 0 (Location2's season map takes >= 0 as north). */
    val isSouthernHemisphere: Boolean get() {
        val info = momentModel.location.currentInfo ?: return false
        return info.dataSource.latitude < 0
    }

    val isPolar: Boolean get() {
        val info = momentModel.location.currentInfo ?: return false
        val moment = momentModel.moment
        // Checks polar conditions from the moment's local day start, converted to GMT in the
        // moment's time zone.
        return AstroUtils.isPolar(info.dataSource, TimeUtils.localToGmt(moment.dayStart, moment.timeZone), moment.timeZone)
    }

    /** The sun and moon at the model's moment, computed again after each change. */
    val state: SunMoonState get() {
        ensureApplied()
        return sunMoonLazy.value.state
    }

    /** The promo scenes' astro time scale (1: real time): kept only, nothing shows what it scales. */
    var timeScale = 1.0
        private set

    fun setTimeScale(value: Double) {
        timeScale = value
    }

    fun setPhase(phase: Double) {
        if (this.phase == phase) return
        this.phase = phase
        updateState()
    }

    fun setEnabled(value: Boolean) {
        if (enabled == value) return
        enabled = value
        updateTimer()
        if (!enabled) {
            momentModel.location.eventBus.remove(stateListener)
            momentModel.moment.onChange.removeListener(weatherListener)
        } else {
            // Sets sunMoonState, which isDaylight and toString read, before the listeners are
            // subscribed.
            updateState()
            invalidate()
            momentModel.location.eventBus.add(stateListener)
            momentModel.moment.onChange.addListener(weatherListener)
        }
    }

    /**
     * The timer exists exactly while enabled and visible are both true. A new timer is not started
     * here; applyMoment starts it on the next computation if the moment is live.
     */
    private fun updateTimer() {
        val needTimer = enabled && active
        if ((updateTimer != null) == needTimer) return
        if (!needTimer) {
            val timer = checkNotNull(updateTimer)
            timer.onTick.removeListener(timerListener)
            timer.stop()
            updateTimer = null
        } else {
            val timer = Timer(5000L)
            timer.onTick.addListener(timerListener)
            updateTimer = timer
        }
    }

    fun setVisible(value: Boolean) {
        if (active == value) return
        active = value
        updateTimer()
    }

    private val stateListener = ChangeListener<DeltaEvent> { _ ->
        invalidate()
    }

    private val weatherListener = object : ChangeListener<ForecastState> {
        override fun onEvent(value: ForecastState) {
            invalidate()
        }
    }

    /**
     * Each tick invalidates the state, commits the model's changes and flushes the current thread
     * controller's queue at once.
     */
    private val timerListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            invalidate()
            momentModel.commit()
            checkNotNull(Clock.threadController()).getQueue().flush()
        }

    }


    /** Sunrise and sunset of the moment's day at the location, as local times; 0 = none that day. */
    class SunTimes(val sunrise: Long, val sunset: Long)

    val sunTimes: SunTimes get() {
        val info = momentModel.location.currentInfo ?: return SunTimes(0L, 0L)
        val moment = momentModel.moment
        val times = RiseSetTimes(info.dataSource, TimeUtils.localToGmt(moment.dayStart, moment.timeZone), moment.timeZone, "sunRiseSet")
        /**
         * Rise and set times are added to the day start: a rise of 21,600,000 ms becomes dayStart
         * plus six hours, while 0 stays 0.
         */
        fun local(time: Long) = if (time == 0L) 0L else moment.dayStart + time
        return SunTimes(local(times.getRiseTime()), local(times.getSetTime()))
    }

    override fun toString(): String {
        // Returns "null" until setEnabled(true) or setPhase has set the state.
        if (!::sunMoonState.isInitialized) return "null"
        val nh = CacheBuster
        val sun = nh.indent(sunMoonState.sun.toString())
        val moon = sunMoonState.moon.toString() + "\n" +
                "phase " + sunMoonState.phase + "\n" +
                "grows " + sunMoonState.grows
        return "sun \n$sun\n" +
                "moon \n${nh.indent(moon)}"
    }

    companion object {
    }
}

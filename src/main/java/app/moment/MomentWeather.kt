/*
 * Derives facts about the moment's day at the selected location: a season id, a forecast
 * temperature range, sun, human-dark and moon rise/set times, and moon visibility. Each value is
 * computed on first request from the location's current info and forecast, then kept in a field
 * until resetState clears it. initialize resets that state and marks the object ready. While
 * enabled, location bus events and temperature watcher events call finishUpdate, which applies the
 * moment and flags the day as changed, at most once per initialize. A season set through
 * setSeasonId takes precedence over the computed one.
 */
package app.moment

import app.astro.RiseSetTimes
import app.weather3.WeatherPeriod
import app.location.LocationSelector
import report.ErrorReporter
import app.util.CacheBuster
import app.time.ForecastState
import app.time.TemperatureSample
import app.time.TemperatureWatcher
import time.TimeUtils
import parameter.Interpolator2
import app.weather.TemperatureRange
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher
import rs.core.severe

class MomentWeather(private val momentModel: ModelChangeSet) {

    private val locationModel: LocationSelector get() = momentModel.location
    private val moment: ForecastState get() = momentModel.moment

    /**
     * Local time within the moment's day, which every cached value below belongs to. It is taken
     * from the moment when the watcher is first created and replaced in resetState only when the
     * day differs. dispose sets it to 0, which findForecastTemperatureRange rejects.
     */
    var date = 0L
        private set

    private var temperatureWatcher: TemperatureWatcher? = null
    private var temperatureRange: TemperatureRange? = null
    /**
     * Separates "not yet computed" from a computed null range, so a null result is returned from
     * the cache instead of being recomputed on every getTemperatureRange call.
     */
    private var rangeLoaded = false

    private var seasonId: String? = null

    private var sunRiseSet: RiseSetTimes? = null

    private var humanDark: RiseSetTimes? = null

    private var moonRiseSet: RiseSetTimes? = null

    /**
     * NaN marks the moon fields as not yet computed; isMoonVisible calls updateMoon for as long as
     * it stays NaN.
     */
    private var moonPhase = Double.NaN
    private var moonVisible = false

    var dayOfYear = 0
        private set
    private var disposed = false
    /**
     * Set by initialize and cleared by finishUpdate, so finishUpdate applies the moment at most
     * once after each initialize.
     */
    private var ready = false
    private var enabled = false
    @JvmField
    var changeEvent = EventDispatcher<Any?>()
    /**
     * When non-null, getSeasonId returns this instead of the cached or computed season.
     */
    private var seasonIdOverride: String? = null

    /**
     * Computes the sun-moon state at the start of date's day, converted to GMT in the location's
     * time zone, and keeps its phase and grows flag. With no location info the fields are left as
     * they are, so phase stays NaN and the next isMoonVisible call tries again.
     */
    private fun updateMoon() {
        val info = locationModel.currentInfo ?: return
        val gmt = TimeUtils.localToGmt(TimeUtils.startOfDay(date), info.getTimeZone())
        val computer = locationModel.sunMoonStateComputer
        computer.setTime(gmt)
        val state = computer.computeState(info.dataSource)
        moonPhase = state.phase
        moonVisible = state.grows
    }

    /**
     * Drops every cached day value so the getters compute them again; temperatureRange keeps its
     * old object, but clearing rangeLoaded forces getTemperatureRange to replace it. A moment
     * later on the same day leaves date unchanged and dispatches nothing, while one on another day
     * replaces date and fires changeEvent once. An unset moment time is reported and dayOfYear
     * keeps its old value. Without location info only the caches are cleared.
     */
    private fun resetState() {
        var changed = false
        rangeLoaded = false
        seasonId = null
        sunRiseSet = null
        humanDark = null
        moonRiseSet = null
        moonPhase = Double.NaN
        val info = locationModel.currentInfo
        if (info != null) {
            val gmt = moment.getLocalTime()
            if (TimeUtils.deltaDays(date, gmt) != 0L) {
                date = gmt
                changed = true
            }
            if (TimeUtils.isUnset(gmt)) {
                ErrorReporter.putString("moment", moment.toString())
                ErrorReporter.report(IllegalStateException("moment.date is NaN"))
            } else {
                dayOfYear = TimeUtils.getDayOfYear(gmt)
            }
            if (changed) {
                changeEvent.dispatch(null)
            }
        }
    }

    /**
     * @param gmt Long
     * @return Float
     */
    private fun findCurrentTemperature(gmt: Long): Float {
        // Yields a value only when the current-conditions controller has loaded and gmt falls on
        // today's date at the location, comparing day starts; otherwise NaN. The value read is the
        // current weather's snow level, which findSeasonAt uses as its current reading.
        val info = locationModel.requireCurrentInfo()
        val gmtAtLocation = TimeUtils.nowLocal(info.getTimeZone())
        val computeController = locationModel.computeController
        val controller = computeController.current
        if (controller.isLoaded()) {
            if (TimeUtils.startOfDay(gmtAtLocation) == TimeUtils.startOfDay(gmt)) {
                return controller.weather.sky.precipitation.snow.level
            }
        }
        return Float.NaN
    }

    /**
     * @param gmt Long
     * @return Float
     */
    private fun findForecastTemperatureAt(gmt: Long, period: WeatherPeriod?): Float {
        // Interpolates linearly between this period's temperature and the next period's, by how
        // far gmt lies between their start times. The last period has no successor and gives its
        // own temperature unchanged; a null period gives NaN.
        if (period == null) {
            return Float.NaN
        }
        if (period.next == null) {
            return period.weather.temperature.getValue()
        }
        val start = period.startMs
        val end = period.next!!.startMs
        // Example: the period starts at 0 and the next at 3,600,000 ms; gmt 900,000 gives ratio
        // 0.25, so temperatures 10 and 14 give 11. A gmt outside the span is reported and clamped
        // to the nearer end.
        var ratio = (gmt - start).toFloat() / (end - start).toFloat()
        if (ratio < 0f) {
            ErrorReporter.report(IllegalStateException("findForecastTemperatureAt() gmt < gmtStart"))
            ratio = 0f
        } else if (ratio > 1f) {
            ErrorReporter.report(IllegalStateException("findForecastTemperatureAt() gmt > gmtEnd"))
            ratio = 1f
        }
        val d1 = period.weather.temperature
        val d2 = period.next!!.weather.temperature
        return interpolate(d1, d2, ratio)
    }

    /**
     * @param gmt Long
     * @return String
     */
    private fun findSeasonAt(gmt: Long): String {
        // The range is fetched and cached before any early return, so every season lookup also
        // loads the temperature range.
        val range = getTemperatureRange()
        // Missing location info gives the default season, while the location's own season is
        // returned as the season before any weather rules apply.
        val info = locationModel.currentInfo ?: return DEFAULT_SEASON_ID
        var seasonId = info.getSeasonId()
        if (seasonId != null) {
            return seasonId
        }
        // A location without a season of its own must carry a season map. The map's item at the
        // index for gmt gives the base season, which the temperature rules below may replace.
        val seasonMap = checkNotNull(info.dataProvider)
        val seq = seasonMap.items
        if (seq.isEmpty()) {
            severe(RuntimeException("seq.size()=0, seasonMap=$seasonMap"))
            return DEFAULT_SEASON_ID
        }
        val seasonIndex = seasonMap.getSeasonIndex(gmt)
        seasonId = seq[seasonIndex].seasonId
        // The rules run in order and the first match wins. A current value above 0 forces winter.
        // A base winter becomes the map's item at that index and time, with winter turned into
        // naked, when the current value is exactly 0 or the range maximum is at least 5. Otherwise
        // a maximum at or below -2, or a minimum below -5 with snow on the day, forces winter.
        // Example: base spring, NaN current value and maximum -3 give winter, since NaN fails both
        // current-value tests.
        val temperatureCurrent = findCurrentTemperature(gmt)
        if (temperatureCurrent > 0) {
            seasonId = "winter"
            return seasonId
        }

        if ("winter" == seasonId) {
            if (temperatureCurrent == 0f || range != null && checkNotNull(range.max).value >= 5f) {
                val info1 = checkNotNull(seasonMap.getItemAt(seasonIndex, gmt))
                seasonId = if ("winter" == info1.seasonId) "naked" else info1.seasonId
                return seasonId
            }
        }

        if (range != null && (checkNotNull(range.max).value <= -2f || checkNotNull(range.min).value < -5f && isWeatherExtreme())) {
            seasonId = "winter"
            return seasonId
        }
        return seasonId
    }

    /**
     * @return Boolean
     */
    private fun isWeatherExtreme(): Boolean {
        // True when snow or snow-and-rain shows in the current conditions (checked only when date
        // is today at the location) or in any forecast interval from the start of date's day up
        // to, but not including, the interval holding the point a day later. If either end lies
        // outside the forecast, findIndex gives -1 and the answer is false.
        val location = locationModel.requireCurrentInfo().getTimeZone()
        val period = locationModel.computeController.forecast
        val startDay = TimeUtils.deltaDays(TimeUtils.nowLocal(location), date)
        if (startDay == 0L) {
            val controller = locationModel.computeController.current
            if (controller.isLoaded()) {
                val temp = controller.weather.sky.precipitation
                if (temp.isSnow() || temp.isSnowAndRain()) return true
            }
        }
        val startDayMs = TimeUtils.localToGmt(date, location)
        var startIndex = period.findIndex(startDayMs)
        // one day in milliseconds
        val endIndex = period.findIndex(startDayMs + 86400000L)
        if (startIndex == -1 || endIndex == -1) return false
        var i = startIndex
        val intervals = period.getIntervals()
        while (i < endIndex) {
            val temp = intervals[i].weather.sky.precipitation
            if (temp.isSnow() || temp.isSnowAndRain()) return true
            i++
        }
        return false
    }

    /**
     * @param gmt Long
     * @return TemperatureRange?
     */
    private fun findForecastTemperatureRange(gmt: Long): TemperatureRange? {
        // 0 is the value dispose leaves in date, so it is rejected with an exception.
        if (gmt == 0L) throw IllegalStateException("date is NaN")
        val info = locationModel.currentInfo ?: run {
            severe("MomentDay.findForecastTemperatureRange(), getLocation().getInfo() is null, skipped, id=" + locationModel.pendingId)
            return null
        }
        var range: TemperatureRange? = null
        val location = info.getTimeZone()
        val gmtNow = TimeUtils.now()
        val computeController = locationModel.computeController
        val period = computeController.forecast
        val intervals = period.getIntervals()
        val sameDay = TimeUtils.deltaDays(TimeUtils.nowLocal(location), gmt) == 0L
        var gmtStart: Long
        // For today the range starts at the forecast interval after the one holding now, so hours
        // already past are left out; for any other day it starts at local midnight converted to
        // GMT. Today with now in the last interval gives no range at all.
        if (sameDay && intervals.isNotEmpty()) {
            val indexStart = period.findIndex(gmtNow) + 1
            if (indexStart >= intervals.size) {
                severe(
                    "indexStart is out of bounds, indexStart=" + indexStart +
                    ", forecastIntervals.size()=" + intervals.size +
                    ", gmtNow=" + gmtNow
                )
                return null
            }
            gmtStart = intervals[indexStart].startMs
        } else {
            gmtStart = TimeUtils.localToGmt(
                TimeUtils.setHours(gmt, 0f),
                location
            )
        }
        val dayLenMs = (location * 3_600_000).toLong()
        // one day in milliseconds
        if (gmtStart + dayLenMs <= gmt + 86400000L) {
            // The day ends at 23.983334 hours, which is 23:59 local, converted to GMT; the
            // resulting samples are then shifted to local time.
            val gmtEnd = TimeUtils.localToGmt(
                TimeUtils.setHours(gmt, 23.983334f),
                location
            )
            range = findTemperatureRange(gmtStart, gmtEnd)
            if (range != null) range.toLocalTime(location)
        }
        // When the loaded current conditions were updated on the same local day, their temperature
        // joins the range. If the forecast gave no range, it forms a one-sample range with that
        // sample as both min and max.
        val temperatureController = computeController.current
        if (temperatureController.isLoaded()) {
            val weatherGmt = temperatureController.weather.updateTime.value
            if (TimeUtils.isUnset(weatherGmt)) throw IllegalStateException("currentWeatherGmt is NaN")
            val temperatureNowGmt = TimeUtils.toLocalTime(weatherGmt, location)
            if (TimeUtils.deltaDays(temperatureNowGmt, gmt) == 0L) {
                val temperature = temperatureController.weather.temperature.getValue()
                if (range == null) {
                    val sample = TemperatureSample(temperatureNowGmt, temperature)
                    range = TemperatureRange(sample, sample)
                } else {
                    range.addSample(temperatureNowGmt, temperature)
                }
            }
        }
        return range
    }

    /**
     * Created once per reset and cached in moonRiseSet; null while the location has no info.
     */
    private fun getMoonRiseSet(): RiseSetTimes? {
        val info = locationModel.currentInfo ?: return null
        if (moonRiseSet == null) {
            val location = info.getTimeZone()
            moonRiseSet = RiseSetTimes(info.dataSource, date, location, "moonRiseSet")
        }
        return moonRiseSet
    }

    /**
     * @param t0 Interpolator2
     * @param t1 Interpolator2
     * @param ratio Float
     * @return Float
     */
    private fun interpolate(t0: Interpolator2, t1: Interpolator2, ratio: Float): Float {
        // NaN at either end gives NaN; otherwise ratio 0 returns t0's value and ratio 1 returns
        // t1's.
        val temp0 = t0.getValue()
        val temp1 = t1.getValue()
        if (temp0.isNaN() || temp1.isNaN()) return Float.NaN
        return temp0 + ratio * (temp1 - temp0)
    }

    /**
     * @param gmtStart Long
     * @param gmtEnd Long
     * @return TemperatureRange?
     */
    fun findTemperatureRange(gmtStart: Long, gmtEnd: Long): TemperatureRange? {
        // Collects samples at gmtStart and gmtEnd, each interpolated within the forecast interval
        // that holds it, plus the start temperature of every later interval through the end
        // interval. An end outside the forecast falls back to the first or last interval, with no
        // edge sample; both ends outside give null. Example: a start in interval 2 and an end in
        // interval 5 give an interpolated start sample, samples at the starts of 3, 4 and 5, and
        // an interpolated end sample. A start in the final interval returns only its interpolated
        // sample.
        var indexStart: Int
        var indexEnd: Int
        val range = TemperatureRange(null, null)
        val computeController = locationModel.computeController
        val period = computeController.forecast
        val intervals = period.getIntervals()
        indexStart = period.findIndex(gmtStart)
        indexEnd = period.findIndex(gmtEnd)
        if (indexStart == -1 && indexEnd == -1) return null
        if (indexStart == -1) {
            indexStart = 0
        } else {
            val tempStart = findForecastTemperatureAt(gmtStart, intervals[indexStart])
            range.addSample(gmtStart, tempStart)
            indexStart++
            if (indexStart == intervals.size) return range
        }
        if (indexEnd == -1) {
            indexEnd = intervals.size - 1
        } else {
            val tempEnd = findForecastTemperatureAt(gmtEnd, intervals[indexEnd])
            range.addSample(gmtEnd, tempEnd)
        }
        var i = indexStart
        while (i <= indexEnd) {
            val interval = intervals[i]
            val temperature = interval.weather.temperature.getValue()
            range.addSample(interval.startMs, temperature)
            i++
        }
        // If the collected samples left min or max null, the range is reported and discarded.
        if (range.min == null || range.max == null) {
            severe("range.min or range.max is null, range=$range")
            return null
        }
        return range
    }

    /**
     * An override wins outright; otherwise the season is computed once per reset and cached. An
     * unset date throws, after the enabled and disposed flags are recorded for the error report.
     */
    fun getSeasonId(): String {
        seasonIdOverride?.let { return it }
        if (seasonId == null) {
            if (TimeUtils.isUnset(date)) {
                ErrorReporter.putBoolean("isEnabled", enabled)
                ErrorReporter.putBoolean("isDisposed", disposed)
                throw IllegalStateException("date is NaN")
            }
            seasonId = findSeasonAt(date)
        }
        return seasonId!!
    }

    /**
     * Built on the first call from date converted to GMT and cached until the next reset; null
     * while the location has no info.
     */
    fun getHumanDark(): RiseSetTimes? {
        val info = locationModel.currentInfo ?: return null
        val gmt = humanDark ?: run {
            val location = info.getTimeZone()
            val darkGmt = TimeUtils.localToGmt(date, location)
            val humanDarkTimes =
                RiseSetTimes(info.dataSource, darkGmt, info.getTimeZone(), "humanDark")
            humanDark = humanDarkTimes
            humanDarkTimes
        }
        return gmt
    }

    /**
     * Cached like getHumanDark, but it gets the info through requireCurrentInfo instead of
     * returning null.
     */
    fun getSunRiseSet(): RiseSetTimes {
        val info = locationModel.requireCurrentInfo()
        if (sunRiseSet == null) {
            val location = info.getTimeZone()
            val gmt = TimeUtils.localToGmt(date, location)
            sunRiseSet = RiseSetTimes(info.dataSource, gmt, info.getTimeZone(), "sunRiseSet")
        }
        return sunRiseSet!!
    }

    fun getTemperatureRange(): TemperatureRange? {
        if (!rangeLoaded) {
            rangeLoaded = true
            temperatureRange = findForecastTemperatureRange(date)
        }
        return temperatureRange
    }

    /**
     * Disabling first detaches both listeners, so neither can call finishUpdate once the watcher
     * is disposed. Setting date to 0 then makes findForecastTemperatureRange refuse to run.
     */
    fun dispose() {
        disposed = true
        setEnabled(false)
        temperatureWatcher?.dispose()
        date = 0L
    }

    /**
     * Repeated calls do nothing until finishUpdate clears ready, so the caches reset once per
     * update cycle.
     */
    fun initialize() {
        if (ready) {
            return
        }
        resetState()
        ready = true
    }

    /**
     * Calls made while not ready are ignored, so listener events that arrive before initialize
     * have no effect.
     */
    fun finishUpdate() {
        if (!ready) return
        ready = false
        momentModel.moment.apply()
        momentModel.delta.dayChanged = true
    }

    fun isMoonVisible(): Boolean {
        if (moonPhase.isNaN()) updateMoon()
        return moonVisible
    }

    /**
     * @param index Int
     * @return Boolean
     */
    fun isSeasonValid(index: Int): Boolean {
        val info = checkNotNull(momentModel.location.currentInfo)
        return info.isValidDate(date, index)
    }

    fun isRaining(): Boolean {
        return locationModel.isRaining(date)
    }

    /**
     * Setting the same value again does nothing; any change runs finishUpdate, which only acts
     * after initialize.
     */
    fun setSeasonId(value: String?) {
        if (seasonIdOverride == value) return
        seasonIdOverride = value
        finishUpdate()
    }

    /**
     * The first call that changes the state creates the temperature watcher and takes date from
     * the moment's local time; later calls only switch the two subscriptions.
     */
    fun setEnabled(value: Boolean) {
        if (enabled == value) {
            return
        }
        enabled = value
        var watcher = temperatureWatcher
        if (watcher == null) {
            watcher = TemperatureWatcher(momentModel.moment)
            date = momentModel.moment.getLocalTime()
            temperatureWatcher = watcher
        }
        if (!enabled) {
            momentModel.location.eventBus.remove(forecastListener)
            watcher.events.removeListener(watcherListener)
        } else {
            momentModel.location.eventBus.add(forecastListener)
            watcher.events.addListener(watcherListener)
        }
    }

    /**
     * Both listeners send their events to finishUpdate. They are kept in fields so that setEnabled
     * removes the same instances it added.
     */
    private val forecastListener: (DeltaEvent) -> Unit = { _ -> finishUpdate() }

    private val watcherListener = object : ChangeListener<Any?> {
        override fun onEvent(e: Any?) = finishUpdate()
    }

    /**
     * Runs every lazy getter, so it fills the caches and can throw wherever getSeasonId or
     * getSunRiseSet can.
     */
    override fun toString(): String {

        val buf = StringBuilder()
        buf.append("temperature range  ").append(getTemperatureRange())
        buf.append("\nseasonId=").append(getSeasonId())
        buf.append("\nSun...\n").append(CacheBuster.indent(getSunRiseSet().toString()))
        if (getMoonRiseSet() != null) buf.append("\nMoon...\n").append(CacheBuster.indent(getMoonRiseSet().toString()))
        return buf.toString()
    }

    companion object {
        private const val DEFAULT_SEASON_ID = "summer"
    }
}

package app.astro

import app.map.GeoPoint
import time.TimeUtils

/**
 * When, during the 24 hours from [gmt] (the GMT time of a local midnight at [point], whose time zone
 * is [timeZone] hours), a body crosses its horizon: [kind] "sunRiseSet" is the sun's rise and set
 * (upper limb, refraction: -0.833 degrees), "humanDark" the civil dusk and dawn (sun 6 degrees below
 * the horizon), "moonRiseSet" the moon's rise and set (+0.125 degrees, after Meeus). The times are
 * milliseconds after [gmt], so a local midnight plus a time is the local time of the event; a body
 * that does not cross that day gives 0 (unset).
 */
class RiseSetTimes(val point: GeoPoint, val gmt: Long, val timeZone: Float, val kind: String) {
    private val horizon = when (kind) {
        "sunRiseSet" -> -0.833
        "humanDark" -> -6.0
        "moonRiseSet" -> 0.125
        else -> throw IllegalArgumentException("unknown kind $kind")
    }
    private val sun = SunCalculator()

    private var riseTime = 0L
    private var setTime = 0L

    init {
        var t = gmt
        var h = altitude(t) - horizon
        // Ten-minute steps over the day; each crossing is narrowed by halving to under a second.
        while (t < gmt + DAY) {
            val next = t + STEP
            val hNext = altitude(next) - horizon
            if (h < 0 != hNext < 0) {
                var a = t
                var b = next
                while (b - a > 1000L) {
                    val m = (a + b) / 2
                    if (altitude(m) - horizon < 0 == h < 0) a = m else b = m
                }
                if (h < 0 && riseTime == 0L) riseTime = b - gmt
                if (h >= 0 && setTime == 0L) setTime = b - gmt
            }
            t = next
            h = hNext
        }
    }

    fun getRiseTime(): Long = riseTime

    fun getSetTime(): Long = setTime

    /** The rise as a local time (the local midnight plus its time), 0 where the body does not rise. */
    fun dayStart(): Long = if (riseTime == 0L) 0L else localMidnight() + riseTime

    /** The set as a local time, 0 where the body does not set. */
    fun dayEnd(): Long = if (setTime == 0L) 0L else localMidnight() + setTime

    private fun localMidnight(): Long = gmt + TimeUtils.hoursToMillis(timeZone)

    private fun altitude(time: Long): Double {
        sun.setTime(time)
        return if (kind == "moonRiseSet") sun.getMoonPosition(point).altitude else sun.getSunPosition(point).altitude
    }

    private fun format(time: Long): String =
        if (time == 0L) "none" else "%02d:%02d".format(time / 3_600_000L, time / 60_000L % 60)

    override fun toString(): String = "$kind\nrise ${format(riseTime)}\nset ${format(setTime)}"

    companion object {
        private const val DAY = 86_400_000L
        private const val STEP = 600_000L
    }
}

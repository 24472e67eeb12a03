package app.astro

import app.map.GeoPoint

/** Sun questions that a day's rise and set answer. */
object AstroUtils {
    /**
     * Polar day or night: during the 24 hours from [gmt] (the GMT time of a local midnight at
     * [point], whose time zone is [timeZone] hours) the sun neither rises nor sets.
     */
    @JvmStatic
    fun isPolar(point: GeoPoint, gmt: Long, timeZone: Float): Boolean {
        val times = RiseSetTimes(point, gmt, timeZone, "sunRiseSet")
        return times.getRiseTime() == 0L && times.getSetTime() == 0L
    }
}

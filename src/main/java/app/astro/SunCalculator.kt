package app.astro

import app.map.GeoPoint
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Position of the sun in the sky of a place at the time set with [setTime] (GMT milliseconds),
 * after the low-precision solar coordinates of the astronomical almanac.
 */
class SunCalculator {
    /** [altitude] above the horizon and [azimuth] from north towards east, in degrees. */
    class SunPosition(val altitude: Double, val azimuth: Double)

    private var timeMs = 0L

    fun setTime(timeMs: Long) {
        this.timeMs = timeMs
    }

    fun getSunPosition(point: GeoPoint): SunPosition {
        val rad = PI / 180
        // days since J2000.0
        val d = timeMs / 86400000.0 + 2440587.5 - 2451545.0
        val meanAnomaly = rad * (357.5291 + 0.98560028 * d)
        val center = rad * (1.9148 * sin(meanAnomaly) + 0.02 * sin(2 * meanAnomaly) + 0.0003 * sin(3 * meanAnomaly))
        val eclipticLongitude = meanAnomaly + center + rad * 102.9372 + PI
        val obliquity = rad * 23.4397
        val declination = asin(sin(obliquity) * sin(eclipticLongitude))
        val rightAscension = atan2(sin(eclipticLongitude) * cos(obliquity), cos(eclipticLongitude))
        val siderealTime = rad * (280.16 + 360.9856235 * d + point.longitude)
        val hourAngle = siderealTime - rightAscension
        val phi = rad * point.latitude
        val altitude = asin(sin(phi) * sin(declination) + cos(phi) * cos(declination) * cos(hourAngle))
        val azimuth = atan2(sin(hourAngle), cos(hourAngle) * sin(phi) - tan(declination) * cos(phi)) + PI
        return SunPosition(altitude / rad, (azimuth / rad) % 360.0)
    }
}

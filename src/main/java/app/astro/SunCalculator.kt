package app.astro

import app.map.GeoPoint
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * Position of the sun (and of the moon) in the sky of a place at the time set with [setTime] (GMT
 * milliseconds), after the low-precision solar and lunar coordinates of the astronomical almanac.
 */
class SunCalculator {
    /** [altitude] above the horizon and [azimuth] from north towards east, in degrees. */
    class SunPosition(val altitude: Double, val azimuth: Double)

    private var timeMs = 0L

    /** The state that [computeState] fills. */
    val state = SunMoonState()

    fun setTime(timeMs: Long) {
        this.timeMs = timeMs
    }

    fun setGmt(gmt: Long) = setTime(gmt)

    // days since J2000.0
    private fun days() = timeMs / 86400000.0 + 2440587.5 - 2451545.0

    /** The sun's right ascension and declination, in radians. */
    private fun sunEquatorial(d: Double): DoubleArray {
        val meanAnomaly = RAD * (357.5291 + 0.98560028 * d)
        val center = RAD * (1.9148 * sin(meanAnomaly) + 0.02 * sin(2 * meanAnomaly) + 0.0003 * sin(3 * meanAnomaly))
        val eclipticLongitude = meanAnomaly + center + RAD * 102.9372 + PI
        val declination = asin(sin(OBLIQUITY) * sin(eclipticLongitude))
        val rightAscension = atan2(sin(eclipticLongitude) * cos(OBLIQUITY), cos(eclipticLongitude))
        return doubleArrayOf(rightAscension, declination)
    }

    /** The moon's right ascension and declination in radians, and its distance in km. */
    private fun moonEquatorial(d: Double): DoubleArray {
        val meanLongitude = RAD * (218.316 + 13.176396 * d)
        val meanAnomaly = RAD * (134.963 + 13.064993 * d)
        val meanDistance = RAD * (93.272 + 13.229350 * d)
        val longitude = meanLongitude + RAD * 6.289 * sin(meanAnomaly)
        val latitude = RAD * 5.128 * sin(meanDistance)
        val rightAscension = atan2(sin(longitude) * cos(OBLIQUITY) - tan(latitude) * sin(OBLIQUITY), cos(longitude))
        val declination = asin(sin(latitude) * cos(OBLIQUITY) + cos(latitude) * sin(OBLIQUITY) * sin(longitude))
        return doubleArrayOf(rightAscension, declination, 385001 - 20905 * cos(meanAnomaly))
    }

    private fun horizontal(equatorial: DoubleArray, d: Double, point: GeoPoint): SunPosition {
        val siderealTime = RAD * (280.16 + 360.9856235 * d + point.longitude)
        val hourAngle = siderealTime - equatorial[0]
        val declination = equatorial[1]
        val phi = RAD * point.latitude
        val altitude = asin(sin(phi) * sin(declination) + cos(phi) * cos(declination) * cos(hourAngle))
        val azimuth = atan2(sin(hourAngle), cos(hourAngle) * sin(phi) - tan(declination) * cos(phi)) + PI
        return SunPosition(altitude / RAD, (azimuth / RAD) % 360.0)
    }

    /** [rightAscension] and [declination] in degrees. */
    class Equatorial(val rightAscension: Double, val declination: Double)

    /**
     * The sun's right ascension at the set time, and its declination as seen from [point]: the
     * day's declination measured from the place's equator, i.e. the sun's height at the place's
     * meridian (90 minus the latitude's distance from the declination), the vertical angle range
     * that LandscapeEffects takes from it at local noon.
     */
    fun getSunEquatorial(point: GeoPoint): Equatorial {
        val equatorial = sunEquatorial(days())
        return Equatorial(equatorial[0] / RAD, 90 - abs(point.latitude - equatorial[1] / RAD))
    }

    fun getSunPosition(point: GeoPoint): SunPosition = horizontal(sunEquatorial(days()), days(), point)

    /** The moon's geocentric position, in the same terms as the sun's. */
    fun getMoonPosition(point: GeoPoint): SunPosition = horizontal(moonEquatorial(days()), days(), point)

    /**
     * Fills [state] for [point]: both positions, and the moon's phase from the sun-moon angle as
     * seen from the moon (0 new, 0.25 first quarter, 0.5 full, 0.75 last quarter); the moon grows
     * before full.
     */
    fun computeState(point: GeoPoint): SunMoonState {
        val d = days()
        val sunPosition = getSunPosition(point)
        val moonPosition = getMoonPosition(point)
        state.sun.elevation = sunPosition.altitude.toFloat()
        state.sun.azimuth = sunPosition.azimuth.toFloat()
        state.moon.elevation = moonPosition.altitude.toFloat()
        state.moon.azimuth = moonPosition.azimuth.toFloat()
        val s = sunEquatorial(d)
        val m = moonEquatorial(d)
        val elongation = acos(sin(s[1]) * sin(m[1]) + cos(s[1]) * cos(m[1]) * cos(s[0] - m[0]))
        val incidence = atan2(SUN_DISTANCE * sin(elongation), m[2] - SUN_DISTANCE * cos(elongation))
        val angle = atan2(cos(s[1]) * sin(s[0] - m[0]), sin(s[1]) * cos(m[1]) - cos(s[1]) * sin(m[1]) * cos(s[0] - m[0]))
        state.phase = 0.5 + 0.5 * incidence * (if (angle < 0) -1 else 1) / PI
        state.grows = state.phase < 0.5
        return state
    }

    companion object {
        private const val RAD = PI / 180
        private const val OBLIQUITY = RAD * 23.4397
        private const val SUN_DISTANCE = 149598000.0
    }
}

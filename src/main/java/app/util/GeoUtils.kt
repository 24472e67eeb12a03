package app.util

import android.location.Location

object GeoUtils {
    /** Metres between two places on the earth, latitudes and longitudes in degrees. */
    @JvmStatic
    fun distance(latitude1: Double, longitude1: Double, latitude2: Double, longitude2: Double): Float {
        val result = FloatArray(1)
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, result)
        return result[0]
    }
}

package app.location

import app.map.GeoPoint

/**
 * Geographic names known to the app.
 */
object GeoUtil {
    /**
     * Names of the countries whose location info is loaded, by country id (the repository key).
     */
    @JvmStatic
    fun countryNames(): Map<String, String> {
        val names = HashMap<String, String>()
        for ((key, info) in LocationRepository.getInfosById()) {
            val name = info.getName() ?: continue
            if (info.countryId == key) names[key] = name
        }
        return names
    }

    /**
     * Whether the point lies in a region the app knows to have radar. The code gives no such region
     * (no list, file or server key), so none is known: the radar shows where the server's location
     * says so (LocationInfo.hasRadar).
     */
    @JvmStatic
    fun isInRadarRegion(point: GeoPoint): Boolean = false
}

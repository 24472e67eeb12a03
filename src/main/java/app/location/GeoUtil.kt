package app.location

import app.map.GeoPoint

/**
 * Geographic names known to the app.
 */
object GeoUtil {
    /**
     * Names of the countries whose location info is loaded, by country id (the repository key). The
     * infos belong to the main thread: another thread (the header's, on the GL thread) reads none.
     */
    @JvmStatic
    fun countryNames(): Map<String, String> {
        val names = HashMap<String, String>()
        for ((key, info) in LocationRepository.getInfosById()) {
            if (info.threadController?.isCurrentThread == false && !info.isSealed) continue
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

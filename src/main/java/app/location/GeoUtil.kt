package app.location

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
}

package app.location

/**
 * Location ids: a geonames id stands as "gn:<number>" ([normalize]); the repository keys it by the
 * bare number ([denormalize]). Ids that are not bare numbers ("#home", "auto", "", "gn:...") stay
 * as they are.
 */
object CityIdResolver {
    const val PREFIX = "gn:"

    @JvmStatic
    fun normalize(id: String): String =
        if (id.isNotEmpty() && id.all { it in '0'..'9' }) PREFIX + id else id

    @JvmStatic
    fun denormalize(id: String): String = id.removePrefix(PREFIX)

    @JvmStatic
    fun normalizeId(id: String?): String? = id?.let { normalize(it) }
}

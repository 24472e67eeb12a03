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

    @JvmStatic
    fun resolve(id: String): String = normalize(id)

    @JvmStatic
    fun cityId(id: String): String = normalize(id)

    @JvmStatic
    fun cityIdOf(id: String): String = normalize(id)

    @JvmStatic
    fun abstractId(id: String): String = normalize(id)

    @JvmStatic
    fun format(id: String): String = normalize(id)

    @JvmStatic
    fun baseId(id: String): String = denormalize(id)

    @JvmStatic
    fun stripSource(id: String): String = denormalize(id)

    @JvmStatic
    fun resolveCityId(id: String?): String? = normalizeId(id)

    @JvmStatic
    fun toLocationId(id: String?): String? = normalizeId(id)

    @JvmStatic
    fun toDisplay(key: String): String = normalize(key)

    @JvmStatic
    fun toKey(id: String): String = denormalize(id)
}

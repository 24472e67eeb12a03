package localedata

import yo.app.R

/**
 * Locale ids and their bundled raw resources: the resource named "locale_<id>" belongs to the
 * locale <id> (as "locale_en" to "en").
 */
object LocaleIdMap {
    private val ids: Map<String, Int> by lazy {
        R.raw::class.java.fields
            .filter { it.name.startsWith("locale_") }
            .associate { it.name.removePrefix("locale_") to it.getInt(null) }
    }

    @JvmStatic
    fun map(): Map<String, Int> = ids
}

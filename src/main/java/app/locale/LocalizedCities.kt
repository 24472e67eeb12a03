/*
 * Keeps a lazily built list of locale entries, each mapping shot ids to city names, and switches
 * the app to one of them. findLocale picks an entry from a locale string. loadLocale then posts
 * unit-system and time-pattern setup to the thread controller and starts a LocaleTask. When the
 * task finishes, its callback sets the Localizer's current locale, loads its resources and calls
 * the caller's callback. When an entry has no name for a shot id, getCityName uses a shared
 * default table.
 */
package app.locale

import app.localization.LocaleTask
import i18n.Localizer
import app.time.TimeFormatter
import app.time.TimeFormatterProvider
import units.UnitFormatter
import app.util.Clock
import rs.core.task.Task2
import rs.core.task.TaskResult
import java.util.Locale

object LocalizedCities {
    val instance: LocalizedCities
        get() = this

    /**
     * Built on first access. findLocale reads list[0] as its last fallback, so the list must never
     * be empty.
     */
    val locales: ArrayList<LocaleEntry> by lazy { createLocaleList() }

    class LocaleEntry {
        @JvmField
        var code: String? = null
        @JvmField
        var displayName: String? = null
        @JvmField
        var country: String? = null
        /**
         * Names set here win over the shared defaults for the same shot id.
         */
        val cityNames: MutableMap<String, String> = LinkedHashMap()
        val shotIds: MutableMap<String, String> = LinkedHashMap()

        companion object {
            private val defaultCities = mapOf(
                "1" to "Oxford",
                "2" to "Oxford",
                "airport" to "New York",
                "seaside" to "Bali",
                "5" to "Tokyo",
                "6" to "Prague",
                "americana" to "Mansfield",
                "8" to "Innsbruck",
                "9" to "New York",
                "10" to "Budapest",
                "11" to "Oxford",
                "12" to "Oxford",
                "13" to "Prague",
                "ocean_sunrise" to "Atlantic Ocean",
                "village_summer" to "Cambridge"
            )
        }

        /**
         * Looks up the entry's own name first, then the default table, and throws
         * IllegalStateException if both miss. For the ru entry, "seaside" gives "Бали",
         * "ocean_sunrise" falls through to "Atlantic Ocean", and an unknown id throws.
         */
        fun getCityName(shotId: String): String {
            val name = cityNames[shotId] ?: defaultCities[shotId]
            return name ?: error("Required value was null.")
        }
    }

    fun loadLocale(localeInfo: LocaleEntry, callback: () -> Unit) {
        // displayName is preferred over code. If both are null the call throws before anything is
        // posted or started.
        val cityKey: String = localeInfo.displayName ?: localeInfo.code
            ?: error("Required value was null.")
        // country doubles as the unit-system name, so the ru entry selects "russia" and an entry
        // without a country selects "metric".
        val unitSystem: String = localeInfo.country ?: "metric"
        // The formatter setup is queued rather than run here, and this code imposes no order
        // between it and the task's finish.
        Clock.threadController().post {
            applyLocale(unitSystem, localeInfo)
        }
        val task: Task2 = LocaleTask(cityKey)
        // The callback is attached before start() so that a finish cannot be missed.
        task.onFinishCallbackFun = { result ->
            onLoaded(cityKey, callback, result)
        }
        task.start()
    }

    private fun applyLocale(unitSystem: String, localeInfo: LocaleEntry) {
        UnitFormatter.selectUnitSystem(unitSystem)
        // Only the exact code "en_us" gets the 12-hour "h" pattern. "en_US" or a null code gets
        // "H:mm:ss".
        val is12Hour = localeInfo.code == "en_us"
        var formatter: TimeFormatter? = TimeFormatter.forPattern("H:mm:ss")
        if (is12Hour) {
            formatter = TimeFormatter.forPattern("h:mm:ss")
        }
        TimeFormatterProvider.setFormatter(formatter ?: error("Required value was null."))
    }

    private fun onLoaded(cityKey: String, callback: () -> Unit, result: TaskResult) {
        // The current locale is set before resources load, and the caller's callback runs last,
        // after both steps.
        Localizer.setCurrentLocale(cityKey)
        Localizer.loadResources(cityKey)
        callback.invoke()
    }

    private fun buildLocaleData(): ArrayList<LocaleEntry> {
        val list = ArrayList<LocaleEntry>()
        // This entry has no displayName, so loadLocale uses its code "ru" as the city key.
        val entry = LocaleEntry()
        entry.code = "ru"
        entry.cityNames.put("1", "Екатеринбург")
        entry.cityNames.put("airport", "Нью-Йорк")
        entry.cityNames.put("seaside", "Бали")
        entry.cityNames.put("5", "Токио")
        entry.cityNames.put("6", "Прага")
        entry.cityNames.put("americana", "Мансфилд")
        entry.cityNames.put("8", "Инсбрук")
        entry.cityNames.put("9", "Москва")
        entry.shotIds.put("9", "2532")
        entry.cityNames.put("10", "Будапешт")
        entry.cityNames.put("11", "Екатеринбург")
        entry.cityNames.put("12", "Екатеринбург")
        entry.cityNames.put("classic_summer", "Рязань")
        entry.cityNames.put("village_summer", "Подмосковье")
        entry.cityNames.put("village_autumn", "Подмосковье")
        entry.cityNames.put("village_new_year", "Подмосковье")
        entry.country = "russia"
        list.add(entry)
        return list
    }

    private fun createLocaleList(): ArrayList<LocaleEntry> = buildLocaleData()

    // An exact locale code match wins; otherwise the last entry whose key matches
    // the resolved country is used, and the first entry is the final fallback.
    fun findLocale(locale: String): LocaleEntry {
        // For example, "RU" becomes "ru" and "en-US" becomes "en_us", which can then equal an
        // entry code.
        val normalizedLocale = locale.replace("-", "_").lowercase(Locale.ROOT)
        var fallback: LocaleEntry? = null
        // The country is taken from the raw string, not the normalized one.
        val country = Localizer.countryOf(locale)
        val list = locales
        for (entry in list) {
            if (entry.code == normalizedLocale) {
                return entry
            }
            // Later matching entries overwrite fallback, so the last country match is kept.
            val candidate = entry.displayName ?: entry.code
            if (candidate == country) {
                fallback = entry
            }
        }
        return fallback ?: list[0]
    }
}

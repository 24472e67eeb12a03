package i18n

import app.localization.LocaleTask
import app.util.AppContextHolder
import rs.core.event.EventDispatcher
import rs.core.task.Task2
import java.util.Locale

/**
 * Holds the current locale and the translations loaded for it. Keys are the English texts: a key
 * without a translation is given back as it is.
 */
object Localizer {
    /** Dispatched after the locale or its translations change. */
    @JvmField
    val onChange = EventDispatcher<Any?>()

    private var locale: String = "en"
    private var supported: List<String> = listOf("en")
    private var translations: Map<String, String> = emptyMap()

    /**
     * Reads the translations of a locale id, or null where there are none. The host hands in
     * the reader of its bundled locale data.
     */
    @JvmStatic
    var stringSource: ((String) -> Map<String, String>?)? = null

    private val rtlLanguages = setOf("ar", "fa", "he", "iw", "ur")

    @JvmStatic
    fun currentLocale(): String = locale

    @JvmStatic
    fun setCurrentLocale(localeId: String) {
        if (locale == localeId) return
        locale = localeId
        onChange.dispatch(null)
    }

    /** Loads the translations of [localeId]; without any the English keys stand. */
    @JvmStatic
    fun loadResources(localeId: String) {
        val source = stringSource
        translations = source?.invoke(localeId) ?: source?.invoke(normalizeLocale(localeId)) ?: emptyMap()
        onChange.dispatch(null)
    }

    /** A task that loads the texts of the current locale. */
    @JvmStatic
    val loadTask: Task2
        get() = LocaleTask(locale)

    @JvmStatic
    fun setSupportedLanguages(languages: Array<String>) {
        supported = languages.toList()
    }

    @JvmStatic
    fun supportedLocales(): List<String> = supported

    @JvmStatic
    fun findTranslation(key: String): String? = translations[key]

    @JvmStatic
    fun translate(key: String): String = translations[key] ?: key

    @JvmStatic
    fun localize(key: String): String = translate(key)

    /** The label of a button that ends editing. */
    fun finishLabel(): String = translate("Done")

    @JvmStatic
    fun get(key: String): String = translate(key)

    /** Translates [key] and puts [args] in its {0}, {1}, ... places. */
    @JvmStatic
    fun format(key: String, vararg args: Any?): String {
        var s = translate(key)
        for (i in args.indices) {
            s = s.replace("{$i}", args[i].toString())
        }
        return s
    }

    @JvmStatic
    val isRtl: Boolean
        get() = getLanguage() in rtlLanguages

    /** Alternate placements are used where the text runs right to left. */
    @JvmStatic
    val useAlternateLayout: Boolean
        get() = isRtl

    /** A locale id of a language and a country, such as "pt_br"; without a country the language. */
    @JvmStatic
    fun localeId(language: String, country: String?): String {
        val lang = language.lowercase(Locale.ROOT)
        if (country.isNullOrEmpty()) return lang
        return lang + "_" + country.lowercase(Locale.ROOT)
    }

    /**
     * The id under which the app keeps a locale's texts: the language, with the old Java codes
     * mapped to the current ones and Chinese split into simplified (chs) and traditional (cht).
     */
    @JvmStatic
    fun normalizeLocale(localeId: String?): String {
        val id = (localeId ?: locale).replace("-", "_").lowercase(Locale.ROOT)
        val lang = id.substringBefore("_")
        val country = if (id.contains("_")) id.substringAfter("_") else ""
        return when (lang) {
            "zh" -> if (country == "tw" || country == "hk" || country == "mo" || country == "hant") "cht" else "chs"
            "iw" -> "he"
            "in" -> "id"
            "nb", "nn" -> "no"
            else -> lang
        }
    }

    /** The language part of a locale id, the current one by default. */
    @JvmStatic
    @JvmOverloads
    fun getLanguage(localeId: String? = locale): String {
        return (localeId ?: locale).replace("-", "_").substringBefore("_").lowercase(Locale.ROOT)
    }

    @JvmStatic
    fun normalizeLanguage(localeId: String?): String = getLanguage(normalizeLocale(localeId))

    /** The country part of a locale id; a locale without one stands for its language's country. */
    @JvmStatic
    fun countryOf(localeId: String?): String {
        val id = (localeId ?: locale).replace("-", "_").lowercase(Locale.ROOT)
        return if (id.contains("_")) id.substringAfter("_") else id
    }

    /** The language the server's texts are asked in. */
    @JvmStatic
    fun toServerLanguage(localeId: String?): String = normalizeLocale(localeId)

    @JvmStatic
    fun localeOf(localeId: String?): Locale {
        val id = (localeId ?: locale).replace("-", "_")
        val lang = id.substringBefore("_")
        return if (id.contains("_")) Locale(lang, id.substringAfter("_").uppercase(Locale.ROOT)) else Locale(lang)
    }

    @JvmStatic
    fun isRussianLanguage(): Boolean = getLanguage() == "ru"

    @JvmStatic
    fun isRussianLocale(): Boolean = countryOf(locale) == "ru"

    @JvmStatic
    fun isBelarus(): Boolean = countryOf(locale) == "by" || countryOf(locale) == "be"

    @JvmStatic
    fun isUkrainianLocale(): Boolean = countryOf(locale) == "ua" || countryOf(locale) == "uk"

    @JvmStatic
    fun isChina(): Boolean = countryOf(locale) == "cn" || normalizeLocale(locale) == "chs"

    /** Regions where the app leaves out links to services blocked there. */
    @JvmStatic
    fun isRestrictedRegion(): Boolean = isRussianLocale() || isBelarus() || isChina()

    /** Widget issue reports are read in English and Russian. */
    @JvmStatic
    fun isWidgetIssueReportable(): Boolean = getLanguage() == "en" || isRussianLanguage()

    @JvmStatic
    fun appName(): String {
        val context = AppContextHolder.contextOrNull() ?: return "YoWindow"
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }

    @JvmStatic
    fun settingsLabel(): String = translate("Settings")

    @JvmStatic
    fun notificationSettings(): String = translate("Notification settings")

    @JvmStatic
    fun confirmLabel(): String = translate("OK")

    @JvmStatic
    fun getApplyText(): String = translate("Apply")

    @JvmStatic
    fun watchVideoText(): String = translate("Watch video")

    @JvmStatic
    fun watchVideoLabel(hours: Int): String = watchVideoText() + " (" + formatHours(hours) + ")"

    @JvmStatic
    fun formatHours(hours: Int): String = format("{0} hours", hours)
}

package app.time

import i18n.Localizer
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Rounding and number formats of times, dates and measures.
 */
object MathUtils {
    @JvmStatic
    fun roundToInt(value: Float): Int = value.roundToInt()

    @JvmStatic
    fun round(value: Float): Float = value.roundToInt().toFloat()

    @JvmStatic
    fun roundUp(value: Float): Int = ceil(value).toInt()

    /** Two digits at least: 7 gives "07". */
    @JvmStatic
    fun formatNumber(value: Int): String = String.format("%02d", value)

    @JvmStatic
    fun formatMinute(minute: Int): String = formatNumber(minute)

    @JvmStatic
    fun formatPercent(value: Float): String = value.roundToInt().toString()

    /**
     * A date line: "Monday, June 5" in English, where the month leads the day, and
     * "Monday, 5 June" in the other languages of [locale].
     */
    @JvmStatic
    fun formatDate(month: String, weekDay: String, dayOfMonth: String, locale: String): String {
        val date = if (Localizer.getLanguage(locale) == "en") "$month $dayOfMonth" else "$dayOfMonth $month"
        return "$weekDay, $date"
    }

    /** A day's title: its weekday, then its day of the month ("Mon 5"), in every [language]. */
    @JvmStatic
    fun formatDayTitle(weekDay: String, dayOfMonth: String, @Suppress("UNUSED_PARAMETER") language: String): String =
        "$weekDay $dayOfMonth"

    /** A duration in [seconds] in its largest whole unit: "45 s", "5 min", "2 h", "3 d". */
    @JvmStatic
    fun formatDuration(seconds: Long): String = when {
        seconds < 60 -> "$seconds s"
        seconds < 3600 -> "${seconds / 60} min"
        seconds < 86400 -> "${seconds / 3600} h"
        else -> "${seconds / 86400} d"
    }

    /** Null or unreadable text gives NaN; a time zone's "hours:minutes" ("9:00", "-4:30") gives its hours (9, -4.5). */
    @JvmStatic
    fun parseFloat(text: String?): Float {
        val parts = text?.trim()?.split(':') ?: return Float.NaN
        val hours = parts[0].toFloatOrNull() ?: return Float.NaN
        if (parts.size == 1) return hours
        val minutes = (parts[1].toFloatOrNull() ?: return Float.NaN) / 60f
        return if (parts[0].startsWith("-")) hours - minutes else hours + minutes
    }

    @JvmStatic
    fun formatFloat(value: Float): String = value.toString()

    /** A time zone in hours as "GMT+3", "GMT-4:30" or "GMT". */
    @JvmStatic
    fun formatGmt(timeZone: Float): String {
        if (timeZone == 0f) return "GMT"
        val minutes = (abs(timeZone) * 60).roundToInt()
        val sign = if (timeZone < 0) "-" else "+"
        return "GMT" + sign + (minutes / 60) + if (minutes % 60 != 0) ":" + formatNumber(minutes % 60) else ""
    }

    /** Days of the year [year] before the first of [month] (1 to 12). */
    @JvmStatic
    fun daysBeforeMonth(month: Int, year: Int): Int {
        val leap = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
        val lengths = intArrayOf(31, if (leap) 29 else 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
        var days = 0
        for (i in 0 until month - 1) days += lengths[i]
        return days
    }
}

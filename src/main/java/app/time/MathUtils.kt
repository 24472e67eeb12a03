package app.time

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

    /** Null or unreadable text gives NaN. */
    @JvmStatic
    fun parseFloat(text: String?): Float = text?.trim()?.toFloatOrNull() ?: Float.NaN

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

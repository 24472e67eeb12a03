package app.i18n

import app.time.MathUtils
import i18n.CalendarNames
import time.TimeUtils

/** Date lines from a local time, in the current locale's month and weekday names. */
object DateFormatter {
    /** "Monday, June 5" (English) or "Monday, 5 June", as MathUtils.formatDate writes a date line. */
    @JvmStatic
    fun formatDate(time: Long, language: String): String = MathUtils.formatDate(
        CalendarNames.monthNames()[TimeUtils.getMonth(time) - 1],
        getWeekdayNames()[TimeUtils.getDayOfWeek(time)],
        TimeUtils.getDayOfMonth(time).toString(),
        language,
    )

    /** The seven weekday names, Sunday first. */
    @JvmStatic
    fun getWeekdayNames(): List<String> = CalendarNames.weekdayNames()
}

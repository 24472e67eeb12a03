package i18n

import java.text.DateFormatSymbols

/**
 * The calendar's month and weekday names in the language of the current locale, as the platform
 * names them.
 */
object CalendarNames {
    private fun symbols(): DateFormatSymbols = DateFormatSymbols.getInstance(Localizer.localeOf(Localizer.currentLocale()))

    /** The twelve month names, January first. */
    @JvmStatic
    fun monthNames(): List<String> = symbols().months.take(12)

    /** The twelve short month names, January first. */
    @JvmStatic
    fun shortMonthNames(): List<String> = symbols().shortMonths.take(12)

    /** The seven weekday names, Sunday first (as TimeUtils.getDayOfWeek counts). */
    @JvmStatic
    fun weekdayNames(): List<String> = symbols().weekdays.drop(1)
}

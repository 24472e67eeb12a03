/*
 * Turns a year and a flag into a calendar time from a fixed table of month and day pairs covering
 * 2018 to 2038. seasonTimes picks the row by year offset and the column by the flag. Years without
 * a row use one fixed date instead.
 */
package app.location

import app.time.Calendar
import java.util.Calendar as JavaCalendar
import time.TimeUtils

object SeasonCalc {

    /**
     * Sets year, month and day on a cleared app Calendar in the TimeUtils time zone and returns
     * its getTime value. Fields other than these three are not set here.
     */
    fun seasonTimes(yyyy: Int, winter: Boolean): Long {
        val calendar: Calendar = Calendar()
        val calendarAlias: Calendar = calendar
        calendar.clear()
        calendar.setTimeZone(TimeUtils.getTimeZone())
        calendar.set(JavaCalendar.YEAR, yyyy)
        // Row 0 is 2018, so valid indices run from 0 to 20. For example, 2017 gives -1 and 2039
        // gives 21, and both take the fallback.
        val yearIndex = yyyy - 2018
        if (yearIndex in 0..seasonRanges.size - 1) {
            val range = seasonRanges[yearIndex]
            // winter picks west and otherwise east. For example, 2020 with winter true gives (4,
            // 12), which is set as MONTH 3 and day 12 because the table months start at 1.
            val  md : MonthDay = range.let { if (winter) it.west else it.east }
            calendarAlias.set(JavaCalendar.MONTH, (md.month - 1))
            calendarAlias.set(JavaCalendar.DAY_OF_MONTH, md.day)
        } else {
            // Years outside the table fall back to month 3 (April) and day 16.
            calendarAlias.set(JavaCalendar.MONTH, 3)
            calendarAlias.set(JavaCalendar.DAY_OF_MONTH, 16)
        }
        return calendarAlias.getTime()
    }

    private class SeasonRange(
        val west: MonthDay,
        val east: MonthDay,
    )

    private class MonthDay(
        val month: Int,
        val day: Int,
    )

    /**
     * One row per year in order starting at 2018, so the row position is the year offset.
     * Inserting or removing a row shifts every later year.
     */
    private val seasonRanges: Array<SeasonCalc.SeasonRange> = arrayOf(
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(4, 1), SeasonCalc.MonthDay(4, 8)), //2018
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(4, 21), SeasonCalc.MonthDay(4, 28)), //2019
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(4, 12), SeasonCalc.MonthDay(4, 19)), //2020
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(4, 4), SeasonCalc.MonthDay(5, 2)), //2021
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(4, 17), SeasonCalc.MonthDay(4, 24)), //2022
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(4, 9), SeasonCalc.MonthDay(4, 16)), //2023
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(3, 31), SeasonCalc.MonthDay(5, 5)), //2024
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(4, 20), SeasonCalc.MonthDay(4, 20)), //2025
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(4, 5), SeasonCalc.MonthDay(4, 12)), //2026
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(3, 28), SeasonCalc.MonthDay(5, 2)), //2027
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(4, 16), SeasonCalc.MonthDay(4, 16)), //2028
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(4, 1), SeasonCalc.MonthDay(4, 8)), //2029
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(4, 21), SeasonCalc.MonthDay(4, 28)), //2030
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(4, 13), SeasonCalc.MonthDay(4, 13)), //2031
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(3, 28), SeasonCalc.MonthDay(5, 2)), //2032
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(4, 17), SeasonCalc.MonthDay(4, 24)), //2033
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(4, 9), SeasonCalc.MonthDay(4, 9)), //2034
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(3, 25), SeasonCalc.MonthDay(4, 29)), //2035
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(4, 13), SeasonCalc.MonthDay(4, 20)), //2036
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(4, 5), SeasonCalc.MonthDay(4, 5)), //2037
        SeasonCalc.SeasonRange(SeasonCalc.MonthDay(4, 25), SeasonCalc.MonthDay(4, 25)) //2038
    )
}

package time

import rs.core.event.EventDispatcher2
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import kotlin.math.floor

/**
 * Time arithmetic on milliseconds since the epoch. A "local" time is a GMT time shifted by a
 * location's time zone (hours), so its calendar fields read in UTC give the local date and time.
 * 0 stands for a time that is not set.
 */
object TimeUtils {
    const val SECOND = 1000L
    const val MINUTE = 60 * SECOND
    const val HOUR = 60 * MINUTE
    const val DAY = 24 * HOUR

    private val UTC: TimeZone = TimeZone.getTimeZone("UTC")

    /** The zone in which the calendar fields of local times are read. */
    @JvmStatic
    fun getTimeZone(): TimeZone = UTC

    /** Fired when [setCurrentTime] fixes the time or lets it go, so shown times are written again. */
    @JvmField
    val doTraceLabelFilter = EventDispatcher2()

    /** A fixed time set for screenshots; 0 means the real time. */
    private var fixedNow = 0L

    /** Minutes that the device's clock is behind the server's (see [setGmtOffset]). */
    private var gmtCorrection = 0

    /** The current GMT time, the device's clock corrected by [gmtOffset]. */
    @JvmStatic
    fun now(): Long = if (fixedNow != 0L) fixedNow else System.currentTimeMillis() + gmtCorrection * MINUTE

    /** Minutes added to the device's clock so that [now] agrees with the server. */
    @JvmStatic
    fun gmtOffset(): Int = gmtCorrection

    @JvmStatic
    fun setGmtOffset(minutes: Int) {
        gmtCorrection = minutes
    }

    /** Fixes the time that [now] answers; 0 goes back to the real time. */
    @JvmStatic
    fun setCurrentTime(time: Long) {
        fixedNow = time
        doTraceLabelFilter.dispatch()
    }

    @JvmStatic
    fun isUnset(time: Long): Boolean = time == 0L

    /** Local time now at a location with the given time zone in hours. */
    @JvmStatic
    fun nowLocal(timeZone: Float): Long = toLocalTime(now(), timeZone)

    /** Local time now in the device's time zone. */
    @JvmStatic
    fun localNow(): Long = now() + defaultTimeZoneOffset() * 60 * 1000L

    /** Offset of the device's time zone from GMT now, in minutes. */
    @JvmStatic
    fun defaultTimeZoneOffset(): Int = TimeZone.getDefault().getOffset(now()) / (60 * 1000)

    /** A GMT time as local time in the device's time zone. */
    @JvmStatic
    fun localize(gmt: Long): Long = gmt + TimeZone.getDefault().getOffset(gmt)

    @JvmStatic
    fun toLocalTime(gmt: Long, timeZone: Float): Long = gmt + hoursToMillis(timeZone)

    @JvmStatic
    fun localToGmt(local: Long, timeZone: Float): Long = local - hoursToMillis(timeZone)

    @JvmStatic
    fun hoursToMillis(hours: Float): Long = (hours * HOUR).toLong()

    /** A time's hour of the day, with the minutes as a fraction; a span under a day gives its hours. */
    @JvmStatic
    fun toHours(time: Long): Float = (time % DAY).toFloat() / HOUR

    /** Time of day in hours, with the minutes as a fraction. */
    @JvmStatic
    fun timeOfDay(time: Long): Float = toHours(time - startOfDay(time))

    /** The same day at the given hour of the day (fractions of an hour allowed). */
    @JvmStatic
    fun setHours(time: Long, hours: Float): Long = startOfDay(time) + hoursToMillis(hours)

    /** The time moved by [offset] milliseconds. */
    @JvmStatic
    fun addOffset(time: Long, offset: Float): Long = time + offset.toLong()

    @JvmStatic
    fun startOfDay(time: Long): Long = floor(time.toDouble() / DAY).toLong() * DAY

    @JvmStatic
    fun floorToMinute(time: Long): Long = floor(time.toDouble() / MINUTE).toLong() * MINUTE

    /** The time's hour of the day, in whole hours (a time of day in milliseconds gives its hours). */
    @JvmStatic
    fun wholeHours(time: Long): Long = getHour(time).toLong()

    /** Whole minutes since the epoch. */
    @JvmStatic
    fun toMinutes(time: Long): Long = floor(time.toDouble() / MINUTE).toLong()

    /** Whether [time] falls on the current day. */
    @JvmStatic
    fun isSameDay(time: Long): Boolean = deltaDays(time, now()) == 0L

    /** Hour index since the epoch. */
    @JvmStatic
    fun hourIndex(time: Long): Long = floor(time.toDouble() / HOUR).toLong()

    /** Days from the day of [b] to the day of [a]. */
    @JvmStatic
    fun deltaDays(a: Long, b: Long): Long = (startOfDay(a) - startOfDay(b)) / DAY

    /** Days since the epoch. */
    @JvmStatic
    fun getDay(time: Long): Int = (startOfDay(time) / DAY).toInt()

    @JvmStatic
    fun getDaysInYear(): Int = 365

    private fun field(time: Long, field: Int): Int = calendar(time).get(field)

    private fun calendar(time: Long): Calendar = GregorianCalendar(UTC).apply { timeInMillis = time }

    @JvmStatic
    fun getYear(time: Long): Int = field(time, Calendar.YEAR)

    /** Month, 1 to 12. */
    @JvmStatic
    fun getMonth(time: Long): Int = field(time, Calendar.MONTH) + 1

    @JvmStatic
    fun getDayOfMonth(time: Long): Int = field(time, Calendar.DAY_OF_MONTH)

    /** Day of the week, 0 for Sunday to 6 for Saturday. */
    @JvmStatic
    fun getDayOfWeek(time: Long): Int = field(time, Calendar.DAY_OF_WEEK) - 1

    /** Day of the year, 1 for January 1. */
    @JvmStatic
    fun getDayOfYear(time: Long): Int = field(time, Calendar.DAY_OF_YEAR)

    @JvmStatic
    fun getHour(time: Long): Int = field(time, Calendar.HOUR_OF_DAY)

    @JvmStatic
    fun getMinute(time: Long): Int = field(time, Calendar.MINUTE)

    @JvmStatic
    fun getSecond(time: Long): Int = field(time, Calendar.SECOND)

    /** Time of the given date and time of day; month is 1 to 12. */
    @JvmStatic
    @JvmOverloads
    fun makeTime(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0, second: Int = 0): Long {
        val c = GregorianCalendar(UTC)
        c.clear()
        c.set(year, month - 1, day, hour, minute, second)
        return c.timeInMillis
    }

    /**
     * Compares the dates (not the times of day) of [a] and [b]; with [withYear] false only month
     * and day count, so a date compares the same in every year.
     */
    @JvmStatic
    fun compareDates(a: Long, b: Long, withYear: Boolean): Int {
        if (withYear) {
            val years = getYear(a).compareTo(getYear(b))
            if (years != 0) return years
        }
        val months = getMonth(a).compareTo(getMonth(b))
        if (months != 0) return months
        return getDayOfMonth(a).compareTo(getDayOfMonth(b))
    }

    /** "yyyy-MM-dd". */
    @JvmStatic
    fun formatDate(time: Long): String {
        if (isUnset(time)) return "null"
        val c = calendar(time)
        return String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    /** "MM-dd", the date without its year. */
    @JvmStatic
    fun formatShortDate(time: Long): String = if (isUnset(time)) "null" else formatDate(time).substring(5)

    /** [text] (dates without their year) led by the [year] they share. */
    @JvmStatic
    fun formatWithYear(year: Int, text: String): String = "$year $text"

    /** "yyyy-MM-ddTHH:mm:ss"; [parseTime] reads it back. */
    @JvmStatic
    fun formatTime(time: Long): String {
        if (isUnset(time)) return "null"
        val c = calendar(time)
        return formatDate(time) + String.format("T%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND))
    }

    /** GMT time as "yyyy-MM-ddTHH:mm:ss.SSSZ"; [parseTime] reads it back. */
    @JvmStatic
    fun formatTimestamp(time: Long): String {
        if (isUnset(time)) return "null"
        return formatTime(time) + String.format(".%03dZ", Math.floorMod(time, SECOND))
    }

    private val ISO = Regex("""(\d{4})-(\d{1,2})-(\d{1,2})(?:[T ](\d{1,2}):(\d{2})(?::(\d{2})(?:\.(\d{1,3})\d*)?)?)?\s*(Z|[+-]\d{2}:?\d{2})?""")

    /**
     * Reads "yyyy-MM-dd", "yyyy-MM-ddTHH:mm", with optional seconds, fraction and zone ("Z" or
     * "+hh:mm"); a zone other than Z shifts the result to GMT. Null, empty or unreadable text gives 0.
     */
    @JvmStatic
    fun parseTime(text: String?): Long {
        if (text == null) return 0L
        val m = ISO.matchEntire(text.trim()) ?: return 0L
        val g = m.groupValues
        fun num(i: Int) = if (g[i].isEmpty()) 0 else g[i].toInt()
        var time = makeTime(num(1), num(2), num(3), num(4), num(5), num(6))
        if (g[7].isNotEmpty()) time += g[7].padEnd(3, '0').toLong()
        val zone = g[8]
        if (zone.length > 1) {
            val digits = zone.substring(1).replace(":", "")
            val offset = digits.substring(0, 2).toLong() * HOUR + digits.substring(2).toLong() * MINUTE
            time -= if (zone[0] == '+') offset else -offset
        }
        return time
    }
}

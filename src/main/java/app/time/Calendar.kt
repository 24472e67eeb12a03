package app.time

import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * Calendar fields (java.util.Calendar's field numbers) of a time in milliseconds, read in UTC like
 * every local time of TimeUtils.
 */
class Calendar {
    private val calendar = GregorianCalendar(TimeZone.getTimeZone("UTC"))

    fun get(field: Int): Int = calendar.get(field)

    fun set(field: Int, value: Int) {
        calendar.set(field, value)
    }

    fun clear() {
        calendar.clear()
    }

    fun setTimeZone(zone: TimeZone) {
        calendar.timeZone = zone
    }

    fun getTime(): Long = calendar.timeInMillis

    fun setTime(time: Long) {
        calendar.timeInMillis = time
    }
}

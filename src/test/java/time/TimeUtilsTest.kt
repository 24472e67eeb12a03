/*
 * Exercises the time helpers on millisecond timestamps: calendar fields and day starts, shifts
 * between GMT and zone offsets in hours, text formatting and parsing, and a server offset in
 * minutes that moves the current time. The offset is shared state, so its test puts it back to
 * zero in finally.
 */
package time

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TimeUtilsTest {
    @Test
    fun calendarFieldsAndDayBoundaries() {
        val t = TimeUtils.makeTime(2015, 12, 25, 23, 59, 30)
        assertEquals(2015, TimeUtils.getYear(t))
        assertEquals(12, TimeUtils.getMonth(t))
        assertEquals(25, TimeUtils.getDayOfMonth(t))
        assertEquals(5, TimeUtils.getDayOfWeek(t)) // a Friday
        // 2015 is not a leap year, so January to November hold 334 days, and 334 plus 25 gives
        // 359.
        assertEquals(359, TimeUtils.getDayOfYear(t))
        assertEquals(23, TimeUtils.getHour(t))
        assertEquals(59, TimeUtils.getMinute(t))
        assertEquals(30, TimeUtils.getSecond(t))
        assertEquals(TimeUtils.makeTime(2015, 12, 25), TimeUtils.startOfDay(t))
        // thirty seconds later is the next day
        assertEquals(1, TimeUtils.deltaDays(t + 30_000, t))
        // before the epoch the day still starts at midnight, not after it
        assertEquals(TimeUtils.makeTime(1969, 12, 31), TimeUtils.startOfDay(-1))
        // At 23:59:30 only 23 full hours have passed, and the part of an hour is dropped.
        assertEquals(23L, TimeUtils.wholeHours(t))
    }

    @Test
    fun timeZonesShiftLocalTime() {
        val gmt = TimeUtils.makeTime(2020, 3, 1, 22, 0, 0)
        // An offset of 9 hours takes 22:00 on 1 March to 07:00 on 2 March.
        val tokyo = TimeUtils.toLocalTime(gmt, 9f)
        assertEquals(2, TimeUtils.getDayOfMonth(tokyo))
        assertEquals(7, TimeUtils.getHour(tokyo))
        assertEquals(gmt, TimeUtils.localToGmt(tokyo, 9f))
        // half-hour zones
        assertEquals(30, TimeUtils.getMinute(TimeUtils.toLocalTime(gmt, 5.5f)))
        // 7.5 hours sets the clock to 07:30, and timeOfDay reads it back as a fractional hour.
        assertEquals(7.5f, TimeUtils.timeOfDay(TimeUtils.setHours(tokyo, 7.5f)), 0.0001f)
    }

    @Test
    fun formatsReadBackAndBadTextIsUnset() {
        val t = TimeUtils.makeTime(2017, 1, 11, 10, 30, 5) + 250
        assertEquals("2017-01-11T10:30:05", TimeUtils.formatTime(t))
        // formatTime keeps whole seconds only, so the 250 ms are lost on parsing, while
        // formatTimestamp keeps them.
        assertEquals(t - 250, TimeUtils.parseTime(TimeUtils.formatTime(t)))
        assertEquals(t, TimeUtils.parseTime(TimeUtils.formatTimestamp(t)))
        assertEquals("2017-01-11", TimeUtils.formatDate(t))
        // The +02:00 offset is subtracted, so 10:30 local time is 08:30 GMT.
        assertEquals(TimeUtils.makeTime(2017, 1, 11, 8, 30, 0), TimeUtils.parseTime("2017-01-11T10:30+02:00"))
        assertTrue(TimeUtils.isUnset(TimeUtils.parseTime(null)))
        assertTrue(TimeUtils.isUnset(TimeUtils.parseTime("yesterday")))
        // Only the year differs: with false the two dates compare equal, and with true the 2017
        // date gives a negative result.
        assertEquals(0, TimeUtils.compareDates(t, TimeUtils.makeTime(2030, 1, 11), false))
        assertTrue(TimeUtils.compareDates(t, TimeUtils.makeTime(2030, 1, 11), true) < 0)
    }

    @Test
    fun serverCorrectionShiftsNow() {
        val before = TimeUtils.now()
        TimeUtils.setGmtOffset(90)
        try {
            assertTrue(TimeUtils.now() - before >= 90 * TimeUtils.MINUTE)
        } finally {
            TimeUtils.setGmtOffset(0)
        }
    }
}

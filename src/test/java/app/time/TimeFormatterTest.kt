/*
 * Checks TimeFormatter with 12- and 24-hour patterns: optional seconds, the AM/PM part, and a form
 * with the last flag set that shifts the minutes.
 */
package app.time

import org.junit.Assert.assertEquals
import org.junit.Test
import time.TimeUtils

class TimeFormatterTest {
    @Test
    fun twelveAndTwentyFourHourClocks() {
        val t = TimeUtils.makeTime(2020, 5, 1, 0, 7, 9)
        val h24 = TimeFormatter.forPattern("H:mm:ss")
        val h12 = TimeFormatter.forPattern("h:mm:ss")
        assertEquals("0:07", h24.format(t))
        assertEquals("12:07 AM", h12.format(t))
        // With the last flag set, minute 07 shows as 05 and no seconds appear.
        assertEquals("12:05 AM", h12.format(t, false, true))
        assertEquals("1:07 PM", h12.format(t + 13 * TimeUtils.HOUR))
        assertEquals("0:07:09", h24.formatTime(t, true, false))
        // A 24-hour pattern gives formatAmPm nothing to show.
        assertEquals("", h24.formatAmPm(t))
    }

    @Test
    fun theTwelveHourFormOfATwentyFourHourPatternSaysWhichHalfOfTheDay() {
        val t = TimeUtils.makeTime(2020, 5, 1, 19, 32, 0)
        // 19:32 in this form reads 7:30 PM, so the 12-hour form with AM/PM is used even for an H
        // pattern.
        assertEquals("7:30 PM", TimeFormatter.forPattern("H:mm:ss").format(t, false, true))
    }
}

/*
 * Checks that DateChangeMonitor fires its events only when the watched ForecastState moves to
 * another local day, not when the time changes within the day.
 */
package app.time

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.event.ChangeListener
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class DateChangeMonitorTest {
    @Test
    fun onlyAMoveToAnotherLocalDayIsADateChange() {
        val day = TimeUtils.makeTime(2026, 6, 1)
        // The moment starts at 20:00 local, in a zone 3 hours ahead of GMT.
        val moment = ForecastState(day + 20 * TimeUtils.HOUR, 3f)
        val monitor = DateChangeMonitor(moment)
        val changes = IntArray(1)
        monitor.events.add(object : ChangeListener<Any?> {
            override fun onEvent(value: Any?) {
                changes[0]++
            }
        })
        // 23:00 local, then 01:00 local on the next day.
        moment.setLocalTime(day + 23 * TimeUtils.HOUR)
        assertEquals(0, changes[0])
        // Twenty-five hours after the day's midnight is 01:00 on the next day, so exactly one
        // change is counted.
        moment.setLocalTime(day + 25 * TimeUtils.HOUR)
        assertEquals(1, changes[0])
        monitor.dispose()
    }
}

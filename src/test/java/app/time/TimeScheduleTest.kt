/*
 * Tests TimeSchedule, which holds daily events by local hour against a ForecastState and fires
 * onChange with each event that becomes current. For a fixed moment, an event fires when
 * setLocalTime moves past it. For a live moment, the check waits for a minute tick run by the main
 * looper. The fired helper collects event names in the order they arrive.
 */
package app.time

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.event.ChangeListener
import time.TimeUtils
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TimeScheduleTest {
    private val day = TimeUtils.makeTime(2026, 6, 1)

    /**
     * The clock is reset after each test, so a fixed time does not reach other tests.
     */
    @After
    fun realTime() = TimeUtils.setCurrentTime(0)

    private fun fired(schedule: TimeSchedule): MutableList<String> {
        val names = mutableListOf<String>()
        schedule.onChange.add(object : ChangeListener<TimeEvent> {
            override fun onEvent(value: TimeEvent) {
                names += value.name
            }
        })
        return names
    }

    @Test
    fun theLastPassedEventIsCurrentAndAMovedMomentFiresTheNextOne() {
        val moment = ForecastState(day + 3 * TimeUtils.HOUR, 0f)
        val schedule = TimeSchedule(moment)
        schedule.setEvents(listOf(TimeEvent(21f, "sleep"), TimeEvent(7f, "wake")))
        // Before the first event of the day, the day before's last one holds.
        assertEquals("sleep", schedule.currentEventName())
        val names = fired(schedule)
        // 12:00 passes 7:00 and fires wake, 13:00 passes no event, and 22:00 passes 21:00 and
        // fires sleep.
        moment.setLocalTime(day + 12 * TimeUtils.HOUR)
        moment.setLocalTime(day + 13 * TimeUtils.HOUR)
        moment.setLocalTime(day + 22 * TimeUtils.HOUR)
        assertEquals(listOf("wake", "sleep"), names)
        schedule.dispose()
    }

    @Test
    fun aLiveMomentFiresAtTheMinuteTickAfterTheClockPassesAnEvent() {
        // The clock is set 30 seconds before 07:00 GMT, and the moment is live at zone 0.
        TimeUtils.setCurrentTime(day + 7 * TimeUtils.HOUR - 30 * TimeUtils.SECOND)
        val schedule = TimeSchedule(ForecastState().apply { setTimeZone(0f) })
        schedule.setEvents(listOf(TimeEvent(7f, "wake"), TimeEvent(21f, "sleep")))
        val names = fired(schedule)
        // Moving the clock past 07:00 fires nothing by itself. Only the minute tick, run by idling
        // the looper, fires wake.
        TimeUtils.setCurrentTime(day + 7 * TimeUtils.HOUR + 30 * TimeUtils.SECOND)
        assertEquals(emptyList<String>(), names)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(listOf("wake"), names)
        schedule.dispose()
    }
}

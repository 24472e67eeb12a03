/*
 * Tests ForecastState both as a live moment that follows the clock and as a fixed time in a time
 * zone. A state bound to a model with setModel collects changes, such as a new day or a return to
 * live. It hands them to the model only on apply(). Each test fixes the clock with
 * TimeUtils.setCurrentTime.
 */
package app.time

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.event.ChangeListener
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class ForecastStateTest {
    private val now = TimeUtils.makeTime(2026, 6, 1, 22)

    /**
     * Each test ends with setCurrentTime(0), so the clock set here does not carry over into other
     * tests.
     */
    @After
    fun realTime() = TimeUtils.setCurrentTime(0)

    @Test
    fun aLiveMomentFollowsTheClockUntilFixedAndApplyHandsItOnToItsModel() {
        TimeUtils.setCurrentTime(now)
        val model = ForecastState()
        model.setTimeZone(3f)
        val changes = IntArray(1)
        model.onChange.add(object : ChangeListener<ForecastState> {
            override fun onEvent(value: ForecastState) {
                changes[0]++
            }
        })
        val state = ForecastState()
        state.setModel(model)
        state.setTimeZone(3f)
        // Live at 22:00 GMT in zone 3, the local time is 01:00 on the next day.
        assertEquals(now + 3 * TimeUtils.HOUR, state.getLocalTime())

        state.setDay(TimeUtils.makeTime(2026, 6, 3))
        assertFalse(state.isLive())
        assertEquals("day", state.mode)
        // The day moved, the time of day (01:00 local) stayed.
        assertEquals(TimeUtils.makeTime(2026, 6, 3, 1), state.getLocalTime())
        // The model's listener has not fired: the new day waits for apply().
        assertEquals(0, changes[0])
        state.apply()
        assertEquals(1, changes[0])
        // The local time 01:00 on June 3 minus 3 hours gives the model 22:00 GMT on June 2.
        assertEquals(TimeUtils.makeTime(2026, 6, 2, 22), model.getGmt())

        // setLive followed by apply() makes the model live again and puts it back at the clock's
        // GMT.
        state.setLive()
        state.apply()
        assertTrue(model.isLive())
        assertEquals(now, model.getGmt())
    }

    @Test
    fun aRecordTellsPastTodayTomorrowAndSoonInItsTimeZone() {
        TimeUtils.setCurrentTime(now)
        // Midnight GMT is tomorrow at GMT, but today at GMT+3, where it is 01:00 now.
        val tonight = ForecastState(now + 2 * TimeUtils.HOUR, 0f)
        val inZone = ForecastState(now + 2 * TimeUtils.HOUR, 3f)
        // Two hours after 22:00 GMT is midnight of the next day, which counts as tomorrow, future
        // and soon. Thirty hours ahead is future but neither soon nor tomorrow, and one hour back
        // is past.
        assertTrue(tonight.isTomorrow() && tonight.isFuture() && tonight.isSoon())
        assertTrue(inZone.isToday())
        val later = ForecastState(now + 30 * TimeUtils.HOUR, 0f)
        assertTrue(later.isFuture() && !later.isSoon() && !later.isTomorrow())
        assertTrue(ForecastState(now - TimeUtils.HOUR, 0f).isPast())
    }
}

/*
 * Tests Timer, which ticks on the main looper after each delay and stops after its repeat count.
 * The tests drive it by moving the Robolectric main looper's clock forward.
 */
package app.time

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.event.ChangeListener
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TimerTest {
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun counting(timer: Timer): IntArray {
        val ticks = IntArray(1)
        timer.onTick.add(object : ChangeListener<Timer> {
            override fun onEvent(value: Timer) {
                ticks[0]++
            }
        })
        return ticks
    }

    @Test
    fun ticksAfterEachDelayAndStopsAfterItsRepeatCount() {
        // With a 1000 ms delay and a repeat count of 2, the first tick comes at exactly 1000 ms,
        // not at 999.
        val timer = Timer(1000, 2)
        val ticks = counting(timer)
        timer.start()
        advance(999)
        assertEquals(0, ticks[0])
        advance(1)
        assertEquals(1, ticks[0])
        // The further 5000 ms allow only the second tick, after which the timer stops by itself.
        advance(5000)
        assertEquals(2, ticks[0])
        assertFalse(timer.isRunning())
    }

    @Test
    fun stopHoldsTheTicksAndResetStartsTheCountAgain() {
        // With no count given, ticks go on: 350 ms at a 100 ms delay gives 3.
        val timer = Timer(100)
        val ticks = counting(timer)
        timer.start()
        advance(350)
        assertEquals(3, ticks[0])
        timer.stop()
        // While the timer is stopped, time passes without any ticks.
        advance(1000)
        assertEquals(3, ticks[0])
        // reset sets the timer's own count back to 0 but not the test's tally, so the next tick
        // after 50 ms makes 4.
        timer.reset()
        assertEquals(0, timer.getCurrentCount())
        timer.setDelay(50)
        timer.start()
        assertTrue(timer.isRunning())
        advance(50)
        assertEquals(4, ticks[0])
    }
}

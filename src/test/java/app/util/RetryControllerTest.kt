/*
 * Drives the retry controller on the main looper's virtual clock. The first scheduled run waits
 * 5000 ms and the next waits 10000 ms. Reset cancels a pending run and brings the wait back to
 * 5000 ms.
 */
package app.util

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RetryControllerTest {
    /**
     * Moves the paused main looper forward by ms, running whatever falls due.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun retriesWaitTwiceAsLongEachTimeUntilReset() {
        var runs = 0
        val retry = RetryController { runs++ }
        retry.schedule()
        advance(5000)
        assertEquals(1, runs)
        retry.schedule()
        // The second wait is twice the first: nothing runs at 9999 ms, and the run comes at 10000
        // ms.
        advance(9999)
        assertEquals(1, runs)
        advance(1)
        assertEquals(2, runs)
        retry.schedule()
        // Reset drops the run just scheduled, and no run happens in the next 60 seconds.
        retry.reset()
        assertFalse(retry.isScheduled())
        advance(60000)
        assertEquals(2, runs)
        retry.schedule()
        // After the reset, the wait starts over at 5000 ms.
        advance(5000)
        assertEquals(3, runs)
    }
}

/*
 * Checks that the interpolated value sends change events while running on the main looper, sends
 * none while paused, and sends them again once resumed.
 */
package app.wind.model

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InterpolatedValueTest {
    /**
     * Runs the main looper's posted work for ms of simulated time.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Animating from the start (a playing landscape), the value drifts; paused it holds; resumed it drifts again. */
    @Test
    fun driftsWhileAnimatingAndHoldsWhilePaused() {
        val value = InterpolatedValue()
        var changes = 0
        value.changeEvent.add { changes++ }
        value.setPaused(false)
        advance(1000)
        assertTrue(changes > 0)

        value.setPaused(true)
        val held = changes
        advance(1000)
        assertEquals(held, changes)

        value.setPaused(false)
        advance(1000)
        assertTrue(changes > held)
        // Stops the interpolation so no work stays posted after the test.
        value.stopInterpolation()
    }
}

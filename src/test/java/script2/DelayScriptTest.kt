/*
 * Checks that DelayScript counts its delay in the time of the FrameTimer given as its ticker, and
 * only while enabled. Frames advanced while it is disabled add nothing, so only the 31 enabled
 * frames count toward the 1000 ms.
 */
package script2

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import timer.FrameTimer

class DelayScriptTest {
    @Test
    fun waitsItsDelayInFrameTimeAndNotWhileDisabled() {
        val frames = FrameTimer()
        val delay = DelayScript(1000L)
        delay.ticker = frames
        delay.start()
        repeat(30) { frames.update(33) } // 990 ms
        assertTrue(delay.isRunning)
        delay.enabled = false
        repeat(10) { frames.update(33) }
        assertTrue(delay.isRunning)
        delay.enabled = true
        frames.update(33) // 1023 ms
        assertFalse(delay.isRunning)
        assertTrue(delay.isFinished())
    }
}

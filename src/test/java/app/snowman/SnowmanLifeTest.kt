package app.snowman

import app.physics2.ActionRequest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SnowmanLifeTest {
    @Test
    fun aStopAskedForEndsTheLifeAfterItsWait() {
        val life = SnowmanLife()
        life.running = true // started on its snowman (no actor here)
        life.think()
        life.processor.getQueue().removeAll { it is ActionRequest } // its poses need the snowman's skeleton
        life.requestStop()
        // the wait is 10 to 40 s, counted 50 ms a frame; its ticks stop once it ends
        life.advance(50)
        assertTrue(life.isRunning)
        for (i in 0 until 800) life.advance(50)
        assertFalse(life.isRunning)
    }
}

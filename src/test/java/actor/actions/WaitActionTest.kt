/*
 * Checks that a timed wait counts each update's time, capped at 50 ms, and that an open wait
 * finishes only when asked to stop.
 */
package actor.actions

import app.arena.ScriptArenaActor
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WaitActionTest {
    @Test
    fun aTimedWaitCountsAtMost50MsAnUpdateAndAnOpenWaitEndsOnlyOnStop() {
        val script = object : ScriptArenaActor("test") {}
        val timed = WaitAction(100).also { it.script = script }
        timed.update(1f) // a long frame counts 50 ms
        // 50 + 30 = 80 ms is short of 100, and the next update brings the total to 110, which
        // finishes it.
        timed.update(0.03f)
        assertFalse(timed.finished)
        timed.update(0.03f)
        assertTrue(timed.finished)

        val open = WaitAction().also { it.script = script }
        // Ten seconds of updates leave an open wait running.
        open.update(10f)
        assertFalse(open.finished)
        open.requestStop()
        assertTrue(open.finished)
    }
}

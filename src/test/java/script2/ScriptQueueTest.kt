/*
 * Checks ScriptQueue's order and delays. Instant is a script that logs its name and finishes as
 * soon as it starts, so the log shows when each queued script ran. The test advances Robolectric's
 * main looper to pass each delay.
 */
package script2

import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ScriptQueueTest {
    private class Instant(private val log: MutableList<String>, private val name: String) : Script() {
        override fun onStart() {
            log.add(name)
            finish()
        }
    }

    @Test
    fun runsItsScriptsInOrderEachAfterItsDelay() {
        val log = ArrayList<String>()
        val queue = ScriptQueue()
        queue.add(Instant(log, "a"))
        queue.add(Instant(log, "b"), 500L)
        queue.add(Instant(log, "c"))
        queue.start()
        // The first script has no delay and runs within start.
        assertEquals(listOf("a"), log)
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS)
        assertEquals(listOf("a"), log)
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
        // At 500 ms b runs, and c, which has no delay of its own, follows immediately with no
        // further looper time.
        assertEquals(listOf("a", "b", "c"), log)
        assertTrue(queue.isFinished())
    }

    @Test
    fun aStepWithoutAScriptOnlyWaitsItsDelay() {
        val log = ArrayList<String>()
        val queue = ScriptQueue()
        queue.add(Instant(log, "a"))
        queue.add(null, 500L)
        queue.add(Instant(log, "b"))
        queue.start()
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals(listOf("a", "b"), log)
        assertTrue(queue.isFinished())
    }
}

/*
 * Checks the main thread's controller and the Validator built on it. post from the controller's
 * own thread runs at once, while enqueue defers to the looper in order and can be withdrawn with
 * removeCallbacks. Posts from other threads wait for the looper, and assertThread rejects other
 * threads. Validator merges repeated invalidations into one run.
 */
package rs.core.thread

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThreadControllerTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun postRunsAtOnceOnItsThreadWhileEnqueueKeepsOrder() {
        val controller = ThreadManager.getMainThread()
        val order = ArrayList<String>()
        controller.enqueue { order.add("first") }
        // Called on the main thread itself, so it runs right away, ahead of the block enqueued
        // before it.
        controller.post { order.add("now") }
        val removed: () -> Unit = { order.add("removed") }
        controller.enqueue(removed)
        controller.enqueue { order.add("last") }
        // Withdrawing the same function reference keeps it from running, and the other blocks keep
        // their order.
        controller.removeCallbacks(removed)
        assertEquals(listOf("now"), order)
        idle()
        assertEquals(listOf("now", "first", "last"), order)
    }

    @Test
    fun postFromAnotherThreadRunsOnTheControllersThread() {
        val controller = ThreadManager.getMainThread()
        var runThread: Thread? = null
        val other = Thread { controller.post { runThread = Thread.currentThread() } }
        other.start()
        other.join()
        // From another thread, post only queues the block; it runs once the main looper is idled.
        assertEquals(null, runThread)
        idle()
        assertEquals(Looper.getMainLooper().thread, runThread)
    }

    @Test
    fun assertThreadThrowsOnAnotherThread() {
        val controller = ThreadManager.getMainThread()
        controller.assertThread()
        var error: Throwable? = null
        val other = Thread {
            try {
                controller.assertThread()
            } catch (e: Throwable) {
                error = e
            }
        }
        other.start()
        other.join()
        // Called off the controller's thread, the check throws IllegalThreadStateException.
        assertTrue(error is IllegalThreadStateException)
    }

    @Test
    fun validatorRunsOnceForManyInvalidationsAndValidateRunsAtOnce() {
        var runs = 0
        val validator = Validator({ runs++ }, "test", ThreadManager.getMainThread())
        // Two invalidations queue a single run.
        validator.invalidate()
        validator.invalidate()
        idle()
        assertEquals(1, runs)

        validator.invalidate()
        // validate runs at once and clears the pending run, so idling afterwards adds nothing.
        validator.validate()
        assertEquals(2, runs)
        idle()
        assertEquals(2, runs)
    }
}

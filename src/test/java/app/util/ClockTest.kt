/*
 * Checks that Clock.threadController gives the main controller on the main thread and on a plain
 * thread. It also checks that a controller from createThreadController returns itself from its own
 * thread, which runs off the main looper. Finally, it checks that format uses a dot as the decimal
 * separator whatever the default locale.
 */
package app.util

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.thread.ThreadController
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ClockTest {
    @Test
    fun eachThreadGetsItsOwnControllerAndOthersTheMainOne() {
        assertSame(Clock.mainThread(), Clock.threadController())
        val worker = Clock.createThreadController()
        assertNotSame(Clock.mainThread(), worker)
        // The posted block runs on the worker's thread, so the latch makes the test wait for its
        // results.
        val latch = CountDownLatch(1)
        var seen: ThreadController? = null
        var onWorker = false
        worker.post {
            seen = Clock.threadController()
            onWorker = Looper.myLooper() != Looper.getMainLooper()
            latch.countDown()
        }
        // The await's result is not checked. If it times out, seen stays null and the assertSame
        // below fails.
        latch.await(5, TimeUnit.SECONDS)
        assertSame(worker, seen)
        assertEquals(true, onWorker)
        var plain: ThreadController? = null
        // A thread started without a controller falls back to the main one.
        val thread = Thread { plain = Clock.threadController() }
        thread.start()
        thread.join()
        assertSame(Clock.mainThread(), plain)
        worker.dispose()
    }

    @Test
    fun formatAlwaysUsesADot() {
        // The default locale is saved and restored in finally, so GERMANY does not leak into other
        // tests.
        val saved = java.util.Locale.getDefault()
        java.util.Locale.setDefault(java.util.Locale.GERMANY)
        try {
            // The German default would print a comma, but the result must be "3.14".
            assertEquals("3.14", Clock.format(3.14159, "%.2f"))
        } finally {
            java.util.Locale.setDefault(saved)
        }
    }
}

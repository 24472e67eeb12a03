/*
 * Checks LoadTask in watcher mode, where it starts none of its children itself and only tracks
 * them. Adding a child makes the watcher run, and it finishes once the added batch is done and
 * then lets the children go. It also finishes when its last unfinished child is removed. The main
 * looper is idled by hand because the finish is expected to arrive through it.
 */
package rs.core.task

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoadTaskWatcherTest {
    @Test
    fun watcherStartsOnAddAndFinishesOncePerBatch() {
        val watcher = LoadTask()
        watcher.isWatcher = true
        // Idle, it counts as finished; it starts none of its children and lets them go.
        assertTrue(watcher.isFinished)
        var finishes = 0
        watcher.onFinishSignal.add { finishes++ }
        val first = ManualTask()
        watcher.add(first)
        assertTrue(watcher.isRunning)
        shadowOf(Looper.getMainLooper()).idle()
        // Even after the looper has run, the watcher has not started the child, so the test starts
        // it by hand.
        assertFalse(first.isStarted)
        first.start()
        first.done()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, finishes)
        // The children are released after each batch, so the next add begins a new batch that ends
        // in a second finish.
        assertTrue(watcher.children.isEmpty())
        val second = ManualTask()
        second.start()
        watcher.add(second)
        assertTrue(watcher.isRunning)
        second.done()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, finishes)
    }

    @Test
    fun watcherFinishesWhenItsLastUnfinishedTaskIsTakenOut() {
        val watcher = LoadTask()
        watcher.isWatcher = true
        val first = ManualTask()
        val cancelled = ManualTask()
        watcher.add(first)
        watcher.add(cancelled)
        first.start()
        first.done()
        shadowOf(Looper.getMainLooper()).idle()
        // The cancelled child never started, so the watcher keeps waiting on it.
        assertTrue(watcher.isRunning)
        // as the wait screen takes out a task cancelled before it started
        watcher.remove(cancelled)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(watcher.isSuccess())
    }
}

package rs.core.task

import android.os.Looper
import org.junit.Assert.assertEquals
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
        var finishes = 0
        watcher.onFinishSignal.add { finishes++ }
        val first = ManualTask()
        first.start()
        watcher.add(first)
        assertTrue(watcher.isRunning)
        first.done()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, finishes)
        val second = ManualTask()
        second.start()
        watcher.add(second)
        assertTrue(watcher.isRunning)
        second.done()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, finishes)
    }
}

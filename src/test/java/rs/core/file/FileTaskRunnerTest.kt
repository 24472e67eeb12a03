package rs.core.file

import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.core.task.LoadTask
import rs.core.task.ManualTask
import rs.core.task.Task2

@RunWith(RobolectricTestRunner::class)
class FileTaskRunnerTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun purgeWaitsForRegisteredFileTasksAndLoadersWaitForThePurge() {
        val reader = ManualTask()
        reader.start()
        FileTaskRunner.register(reader)
        val purge = ManualTask()
        FileTaskRunner.execute(purge)
        idle()
        assertFalse(purge.isStarted)
        assertNull(FileTaskRunner.findPurgeTask())

        reader.done()
        idle()
        assertTrue(purge.isRunning)
        assertSame(purge, FileTaskRunner.findPurgeTask())

        val loader = LoadTask()
        val download = ManualTask()
        loader.add(FileTaskRunner.findPurgeTask()!!, false, Task2.SUCCESSIVE)
        loader.add(download)
        loader.start()
        idle()
        assertFalse(download.isStarted)

        purge.done()
        idle()
        assertTrue(download.isRunning)
        assertNull(FileTaskRunner.findPurgeTask())
    }
}

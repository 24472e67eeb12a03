/*
 * Checks the ordering FileTaskRunner enforces. A purge passed to execute waits until every
 * registered task has finished. A LoadTask child made from findPurgeTask holds back the children
 * added after it until the purge ends. The tests run the main looper by hand, and before each test
 * the runner's private state is emptied by reflection.
 */
package rs.core.file

import android.os.Looper
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import rs.core.task.LoadTask
import rs.core.task.ManualTask
import rs.core.task.Task2

@RunWith(RobolectricTestRunner::class)
class FileTaskRunnerTest {
    /**
     * Runs what is queued on the main looper, where the tests expect the runner's follow-up steps
     * to happen.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The runner is one for the process: tasks that earlier tests of this JVM left running would hold the purge back. */
    @Before
    fun forgetEarlierTests() = synchronized(FileTaskRunner) {
        // These names must match the runner's private fields; if one is renamed there, this setup
        // throws.
        ReflectionHelpers.getField<HashSet<Task2>>(FileTaskRunner, "runningTasks").clear()
        ReflectionHelpers.setField(FileTaskRunner, "purgeTask", null)
        ReflectionHelpers.setField(FileTaskRunner, "isPurgeStarting", false)
    }

    @Test
    fun purgeWaitsForRegisteredFileTasksAndLoadersWaitForThePurge() {
        val reader = ManualTask()
        reader.start()
        FileTaskRunner.register(reader)
        val purge = ManualTask()
        FileTaskRunner.execute(purge)
        idle()
        assertFalse(purge.isStarted)
        // Until the purge actually runs, findPurgeTask reports none.
        assertNull(FileTaskRunner.findPurgeTask())

        reader.done()
        idle()
        assertTrue(purge.isRunning)
        assertSame(purge, FileTaskRunner.findPurgeTask())

        val loader = LoadTask()
        val download = ManualTask()
        // SUCCESSIVE makes the purge a barrier, so the download added after it is held back until
        // the purge ends.
        loader.add(FileTaskRunner.findPurgeTask()!!, false, Task2.SUCCESSIVE)
        loader.add(download)
        loader.start()
        idle()
        assertFalse(download.isStarted)

        purge.done()
        idle()
        assertTrue(download.isRunning)
        // A finished purge is no longer reported.
        assertNull(FileTaskRunner.findPurgeTask())
    }
}

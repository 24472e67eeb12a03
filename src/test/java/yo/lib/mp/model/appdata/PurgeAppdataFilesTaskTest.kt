/*
 * Checks that `PurgeAppdataFilesTask` moves expired appdata to the external files folder and
 * leaves files still in use where they are.
 */
package yo.lib.mp.model.appdata

import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PurgeAppdataFilesTaskTest {
    @Test
    fun expiredAppdataMovesToTheStorageRootAndNeededFilesStay() {
        val app = RuntimeEnvironment.getApplication()
        AppContextHolder.setContext(app)
        val dir = File(app.filesDir, AppdataServer.LOCAL_DIR_NAME)
        File(dir, "old/a.txt").apply { parentFile!!.mkdirs(); writeText("a") }
        File(dir, "new.txt").writeText("b")
        // A negative lifetime makes `old` expired already; it is a folder, so `a.txt` goes with
        // it.
        AppdataRepository().markFileUsage("old", -86_400_000L)
        AppdataRepository().markFileUsage("new.txt", 86_400_000L)

        val task = PurgeAppdataFilesTask()
        task.start()

        // The task is finished as soon as `start` returns, so nothing is waited for.
        assertTrue(task.isFinished)
        assertFalse(File(dir, "old/a.txt").exists())
        assertEquals("a", File(app.getExternalFilesDir(null), "appdata/old/a.txt").readText())
        assertTrue(File(dir, "new.txt").exists())
    }
}

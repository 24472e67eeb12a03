/*
 * Checks that a read task from the file task factory loads a file's bytes, and that reading a path
 * with no file behind it fails.
 */
package app.zipdownload

import android.os.Looper
import app.util.AppContextHolder
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileReadTaskTest {
    /**
     * Starts the read and idles the main looper so its completion runs before the caller checks
     * the result.
     */
    private fun read(path: String): BinaryReadTask {
        val task = FileTaskFactory.instance.createReadTask(path)
        task.start()
        shadowOf(Looper.getMainLooper()).idle()
        return task
    }

    @Test
    fun aFileIsReadIntoBytesAndAMissingOneFails() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // The file is written under the app's files directory so the read works on a real file.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "skeleton.skel")
        file.writeBytes(byteArrayOf(1, 2, 3))
        val task = read(file.path)
        assertEquals(true, task.isSuccess())
        assertArrayEquals(byteArrayOf(1, 2, 3), task.data())
        assertEquals(false, read(file.path + ".missing").isSuccess())
    }
}

package yo.lib.mp.model

import android.os.Looper
import app.database.DbProvider
import app.server.ServerUrlConfig
import app.util.AppContextHolder
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.core.task.Task2

@RunWith(RobolectricTestRunner::class)
class YoModelTest {
    private fun runUntilFinished(task: Task2) {
        task.start()
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (task.isFinished) return
            Thread.sleep(50)
        }
    }

    @Test
    fun loadTaskLoadsTheModelAndConfiguresTheServer() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // The database outlives a test: no location state stored by an earlier one.
        DbProvider.database().landscapeGroupQueries.insert("location", "{}")
        // As the host's load does: the options first (a first launch has no options file yet).
        runUntilFinished(checkNotNull(YoModel.options.loadTask))
        val task = checkNotNull(YoModel.loadTask)
        runUntilFinished(task)
        assertTrue(task.isSuccess())
        assertNull(YoModel.loadTask)
        assertTrue(YoModel.options.isLoaded)
        assertTrue(ServerUrlConfig.requestParams.keys().contains("client"))
    }
}

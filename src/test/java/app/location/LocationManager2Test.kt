package app.location

import android.os.Looper
import app.database.DbProvider
import app.util.AppContextHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.core.task.Task2

@RunWith(RobolectricTestRunner::class)
class LocationManager2Test {
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertEquals(true, done())
    }

    private fun load(): LocationManager2 {
        val manager = LocationManager2()
        val task: Task2 = manager.updater!!
        task.start()
        idleUntil { task.isFinished }
        return manager
    }

    @After
    fun tearDown() = LocationRepository.clearAll()

    @Test
    fun aSelectedLocationIsStoredAndReadBack() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // No settings stored yet (the storage outlives a test class).
        DbProvider.database().landscapeGroupQueries.insert("location", "{}")
        val manager = load()
        manager.start()
        manager.selectLocation("gn:5128581")
        val writes = manager.homeWatcher.getWriteQueue()
        idleUntil { !writes.isRunning }
        manager.refreshTimer.stop()

        assertEquals("gn:5128581", load().selectedId)
    }
}

/*
 * Drives LocationManager2 against the app's database. load() builds a manager, starts its updater
 * and waits for the updater to finish. One test selects a location, waits for the home watcher's
 * write queue to drain, and checks that a freshly loaded manager reads the id back. The other test
 * stores a district whose city is missing and checks that loading still keeps the other row.
 * LocationRepository is cleared after each test.
 */
package app.location

import android.os.Looper
import app.database.DbProvider
import app.util.AppContextHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.core.task.Task2

@RunWith(RobolectricTestRunner::class)
class LocationManager2Test {
    /**
     * Pumps the main looper with 5 ms pauses until done() holds or 10 s pass. The final assertion
     * turns a timeout into a failure rather than letting the test go on.
     */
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
        // The refresh timer is stopped so it does not keep firing past this test.
        manager.refreshTimer.stop()

        // A second manager reads only from storage, so this passes only if the selection was
        // actually written.
        assertEquals("gn:5128581", load().selectedId)
    }

    @Test
    fun aDistrictWhoseCityIsMissingLeavesTheOtherStoredLocations() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val db = DbProvider.database()
        db.landscapeGroupQueries.insert("location", "{}")
        fun row(id: String, city: String) = """{"server":{"id":"$id","name":"N$id","path":"2017370/R/N$id",""" +
            """"latitude":"55.7","longitude":"37.6"$city}}"""
        // gn:29 comes before gn:20 in the loaded map; its city gn:10 is stored nowhere.
        db.locationQueries.insertLocation("gn:29", row("29", ""","city":"10""""))
        db.locationQueries.insertLocation("gn:20", row("20", ""))
        load()
        // Both rows are deleted right after loading so they do not stay in the database. The check
        // reads the repository, which keeps whatever load put there.
        db.locationQueries.deleteLocation("gn:29")
        db.locationQueries.deleteLocation("gn:20")

        assertNotNull(LocationRepository.findById("gn:20"))
    }
}

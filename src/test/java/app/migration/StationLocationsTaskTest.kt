/*
 * Checks that StationLocationsTask copies old location entries that have a server id into the
 * location table. Of the two entries only London has an id. The test idles the main looper,
 * requires the task to finish with no error, and looks the row up by the id with a gn: prefix.
 */
package app.migration

import android.os.Looper
import app.database.DbProvider
import app.util.AppContextHolder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StationLocationsTaskTest {
    @Test
    fun entriesWithAServerIdGoIntoTheLocationTable() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val old = Json.parseToJsonElement(
            """{"locations":{"location":[{"server":{"id":"2643743"},"name":"London"},{"name":"no id"}]}}"""
        ) as JsonObject
        val task = StationLocationsTask(old)
        task.start()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, task.isFinished && task.error == null)
        // The stored id is the old server id 2643743 with gn: added in front.
        val row = DbProvider.database().locationQueries.selectLocation("gn:2643743").executeAsOne()
        // Only the name is checked, by substring, so field order and other fields in the row's
        // JSON do not matter.
        assertEquals(true, row.json.contains("\"name\":\"London\""))
    }
}

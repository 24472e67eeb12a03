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
        val rows = DbProvider.database().locationQueries.selectAllLocations().executeAsList()
        assertEquals(listOf("gn:2643743"), rows.map { it.locationId })
        assertEquals(true, rows[0].json.contains("\"name\":\"London\""))
    }
}

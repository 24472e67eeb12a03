/*
 * Checks that LocationPropertiesTask moves the old favorite and recent locations into the stored
 * location map. The task is started on old JSON and the main looper is idled so its work
 * completes. The saved JSON is then read from landscapeGroupQueries under the key location.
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
class LocationPropertiesTaskTest {
    @Test
    fun oldFavoritesAndRecentsMoveIntoTheLocationMap() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val old = Json.parseToJsonElement(
            """{"favoriteLocations":{"home":"2643743"},"recentLocations":{"location":[{"id":"2988507"}]}}"""
        ) as JsonObject
        LocationPropertiesTask(old).start()
        shadowOf(Looper.getMainLooper()).idle()
        val saved = DbProvider.database().landscapeGroupQueries.get("location").executeAsOne().json
        // The entries of favoriteLocations are lifted to the top level, while recentLocations is
        // kept as it was.
        assertEquals("""{"home":"2643743","recentLocations":{"location":[{"id":"2988507"}]}}""", saved)
    }
}

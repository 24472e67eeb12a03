/*
 * Checks that each geo landscape binding written for a location reads back unchanged, and what
 * landscape id the location then reports.
 */
package yo.lib.mp.model.landscape

import app.location.LocationInfo
import app.location.LocationRepository
import app.util.AppContextHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GeoLandscapeBindingTest {
    @After
    fun tearDown() = LocationRepository.clearAll()

    @Test
    fun eachBindingWrittenIsReadBack() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // The location must be in the repository before bindings for its id are written.
        val info = LocationInfo.fromJson(
            """{"server":{"id":"2643743","name":"London","path":"gb/2643743","latitude":51.5,"longitude":-0.1}}"""
        )!!
        LocationRepository.add(info)
        val id = info.id
        for (binding in listOf(
            GeoLandscapeBinding.ID_EVERYWHERE,
            GeoLandscapeBinding.ID_LOCATION,
            GeoLandscapeBinding.ID_EVERYWHERE_BUT_ASSIGNED
        )) {
            // Each write replaces the previous binding for the same location.
            GeoLandscapeBinding.write(id, "com.example.village", binding)
            assertEquals(binding, GeoLandscapeBinding.read(id))
        }
        // With `ID_EVERYWHERE_BUT_ASSIGNED` written last, the location's landscape id reads as
        // `#global`.
        assertEquals("#global", info.getLandscapeId())
    }
}

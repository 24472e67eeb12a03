/*
 * Checks which fields of LocationSettings count in isDifferentFrom. Two known locations are
 * registered in LocationRepository, and settings are built from a resolved id and a showDate flag,
 * with one side also setting autoUpdate. The repository is shared state, so the finally block
 * removes both infos even when an assertion fails.
 */
package app.landscape

import app.location.LocationInfo
import app.location.LocationRepository
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationSettingsTest {
    private fun settings(locationId: String, showDate: Boolean) = LocationSettings().also {
        it.resolvedLocationId = locationId
        it.showDate = showDate
    }

    @Test
    fun settingsDifferByTheirResolvedLocationAndShowDateOnly() {
        // The server ids are bare, while the settings below name them with the gn: prefix that
        // LocationInfo ids carry.
        val a = checkNotNull(LocationInfo.fromJson("""{"server":{"id":"901","name":"A","path":"1/R/A","latitude":"55.7","longitude":"37.6"}}"""))
        val b = checkNotNull(LocationInfo.fromJson("""{"server":{"id":"902","name":"B","path":"1/R/B","latitude":"59.9","longitude":"30.3"}}"""))
        LocationRepository.add(a)
        LocationRepository.add(b)
        try {
            val first = settings("gn:901", false).also { it.autoUpdate = true }
            // Only autoUpdate differs here, and no difference is reported, so that field is not
            // part of the comparison.
            assertFalse(first.isDifferentFrom(settings("gn:901", false)))
            assertTrue(first.isDifferentFrom(settings("gn:901", true)))
            assertTrue(first.isDifferentFrom(settings("gn:902", false)))
        } finally {
            LocationRepository.remove(a)
            LocationRepository.remove(b)
        }
    }
}

/*
 * Checks that only a location's landscapes marked unnotified are reported, by short id, until
 * `markAllLandscapesNotified` clears them. The location lists two landscapes, and only one of them
 * is marked unnotified.
 */
package yo.lib.mp.model

import app.location.LocationInfo
import app.location.LocationRepository
import app.store.CoreModel
import app.util.AppContextHolder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer

@RunWith(RobolectricTestRunner::class)
class LocationLandscapeUtilTest {
    @After
    fun tearDown() {
        // The repository outlives a test, so the location added here is cleared.
        LocationRepository.clearAll()
    }

    @Test
    fun onlyTheLocationsUnnotifiedLandscapesAreAnnouncedUntilMarked() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        CoreModel.configure()
        LocationRepository.add(checkNotNull(LocationInfo.fromJson(
            """{"server":{"id":"gn:2643743","name":"London","path":"2635167/R/London","latitude":"51.5","longitude":"-0.1",
               "landscapes":{"l":[{"id":"new1"},{"id":"seen1"}]}}}""")))
        // The collection is keyed by the resolved id, while the location JSON uses short ids.
        val newId = LandscapeServer.resolvePhotoLandscapeId("new1")
        for (id in listOf(newId, LandscapeServer.resolvePhotoLandscapeId("seen1"))) {
            LandscapeInfoCollection.put(LandscapeInfo(id))
        }
        // Only `new1` is marked; `seen1` keeps the value a new `LandscapeInfo` starts with.
        LandscapeInfoCollection.get(newId).isNotified = false

        // The result holds the short ids from the location JSON, not the resolved ones.
        assertArrayEquals(arrayOf("new1"), LocationLandscapeUtil.findLandscapesToNotifyAbout("gn:2643743"))
        LocationLandscapeUtil.markAllLandscapesNotified("gn:2643743")
        assertArrayEquals(arrayOf<String>(), LocationLandscapeUtil.findLandscapesToNotifyAbout("gn:2643743"))
    }
}

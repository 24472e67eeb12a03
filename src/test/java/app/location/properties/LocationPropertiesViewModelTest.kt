/*
 * Opens LocationPropertiesViewModel for a Moscow info and presses make home. The shared location
 * manager is expected to take the info's id as its fixed home with geo off, and the screen to hide
 * the make-home option and retitle itself Home. The manager's previous fixed home is saved first
 * and restored in finally, then the looper is drained and the info removed.
 */
package app.location.properties

import android.os.Looper
import app.location.LocationInfo
import app.location.LocationRepository
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.lib.mp.model.YoModel

@RunWith(RobolectricTestRunner::class)
class LocationPropertiesViewModelTest {
    @Test
    fun makingALocationHomePinsItAsTheFixedHome() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val info = checkNotNull(LocationInfo.fromJson("""{"server":{"id":"524901","name":"Moscow","path":"2017370/R/Moscow","latitude":"55.7","longitude":"37.6"}}"""))
        LocationRepository.add(info)
        val manager = YoModel.locationManager
        // The previous fixed home is kept exactly as read, even if it is null, and passed back
        // unchanged.
        val oldHome = manager.fixedHomeId
        try {
            val viewModel = LocationPropertiesViewModel()
            viewModel.onViewCreated(LocationParams(info.id, false))
            assertEquals("Moscow", viewModel.title.value)
            assertTrue(viewModel.homeOptions.value.makeHomeVisible)

            viewModel.onMakeHomeClick()
            assertEquals(info.id, manager.fixedHomeId)
            // Making a fixed home also turns geo location off.
            assertFalse(manager.isGeoOn())
            assertFalse(viewModel.homeOptions.value.makeHomeVisible)
            assertEquals("Home", viewModel.title.value)
        } finally {
            manager.changeFixedHomeId(oldHome)
            // Nothing of this test is left pending for the next one (the model is shared).
            shadowOf(Looper.getMainLooper()).idle()
            LocationRepository.remove(info)
        }
    }
}

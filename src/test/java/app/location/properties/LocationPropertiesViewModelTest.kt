package app.location.properties

import android.os.Looper
import app.location.LocationInfo
import app.location.LocationRepository
import app.ui.location.PlaceEditState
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
    fun makingALocationHomePinsItAndTheResultSaysHomeChanged() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val info = checkNotNull(LocationInfo.fromJson("""{"server":{"id":"524901","name":"Moscow","path":"2017370/R/Moscow","latitude":"55.7","longitude":"37.6"}}"""))
        LocationRepository.add2(info)
        val manager = YoModel.locationManager
        val oldHome = manager.fixedHomeId
        try {
            val viewModel = LocationPropertiesViewModel()
            viewModel.onViewCreated(LocationParams(info.id, false))
            assertEquals("Moscow", viewModel.title.value)
            assertTrue(viewModel.homeOptions.value.makeHomeVisible)

            viewModel.onMakeHomeClick()
            assertEquals(info.id, manager.fixedHomeId)
            assertFalse(manager.isGeoOn())
            assertFalse(viewModel.homeOptions.value.makeHomeVisible)

            var result: PlaceEditState? = null
            viewModel.finishEvent.add { result = it }
            viewModel.onBackPressed()
            assertTrue(checkNotNull(result).homeChanged)
            assertEquals(info.id, checkNotNull(result).id)
        } finally {
            manager.setFixedHomeId2(oldHome)
            // The repository publishes the info's changes on the next run; let it, so no
            // pending publish is left to the next test.
            shadowOf(Looper.getMainLooper()).idle()
            LocationRepository.remove2(info)
        }
    }
}

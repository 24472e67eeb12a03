package app.location

import android.os.Looper
import app.util.AppContextHolder
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationSelectorTest {
    @Test
    fun invalidateDispatchesLocationInfoAndWeatherChanged() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val location = LocationSelector(LocationManager2(), "test")
        val states = mutableListOf<PendingState>()
        location.eventBus.add { states.add(it.delta as PendingState) }
        location.invalidate()
        val state = states.single()
        assertTrue(state.locationDirty && state.infoDirty && state.weatherDirty)
        location.dispose()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

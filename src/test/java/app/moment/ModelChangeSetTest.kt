/*
 * Checks that ModelChangeSet batches moment changes. After setAttached(true), a time zone change
 * does not reach onChange listeners at once; it arrives as a single MomentModelDelta once the main
 * looper runs. Disposal is followed by another idle so any work it posts finishes inside the test.
 */
package app.moment

import android.os.Looper
import app.location.LocationManager2
import app.location.LocationSelector
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModelChangeSetTest {
    @Test
    fun changesReachTheListenersAsOneDelta() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val location = LocationSelector(LocationManager2(), "test")
        val model = ModelChangeSet(location, "test")
        val deltas = mutableListOf<MomentModelDelta>()
        model.onChange.add { deltas.add(it.delta as MomentModelDelta) }
        model.setAttached(true)
        // Adding 1 makes sure the new zone differs from the current one.
        model.moment.setTimeZone(model.moment.timeZone + 1f)
        // No delta right after the change shows that delivery is deferred.
        assertEquals(0, deltas.size)

        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, deltas.size)
        // The one delta is flagged both as all and as a time change.
        assertTrue(deltas[0].all && deltas[0].timeChanged)

        model.dispose()
        location.dispose()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/*
 * Checks that updateLocationAndMoment on WidgetSelectionController stores the picked location and
 * moves its moment to the picked time. It also fires exactly one MomentChangeEvent to onChange
 * listeners.
 */
package widget

import app.background.MomentChangeEvent
import app.time.ForecastState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.event.ChangeListener

@RunWith(RobolectricTestRunner::class)
class WidgetSelectionControllerTest {
    @Test
    fun aPickedLocationAndMomentReachTheFollowers() {
        val controller = WidgetSelectionController()
        val events = ArrayList<MomentChangeEvent>()
        controller.onChange.add(ChangeListener { events.add(it) })
        val picked = ForecastState(1_700_000_000_000L, 3f)

        controller.updateLocationAndMoment("gn:2643743", picked)

        assertEquals("gn:2643743", controller.location)
        // Only the time is compared, since the picked ForecastState is a different object from the
        // controller's moment.
        assertEquals(picked.gmt, controller.moment.gmt)
        assertEquals(1, events.size)
        // The event's momentId is the picked location id.
        assertEquals("gn:2643743", events[0].momentId)
        // The event hands out the controller's own moment object.
        assertSame(controller.moment, events[0].moment)
    }
}

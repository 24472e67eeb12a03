/*
 * Tests how MomentController moves the time of a ForecastState at UTC while
 * TimeUtils.setCurrentTime pins the clock to a fixed noon. A target half an hour ahead is applied
 * at once, with no live transition pending. A time in the past makes the moment live. goLive fires
 * onLiveTransitionStateChange with pending first true and then false. The @After hook calls
 * setCurrentTime(0) so the pinned clock does not carry over into other tests.
 */
package yo.lib.mp.model.moment

import app.time.ForecastState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class MomentControllerTest {
    private val now = TimeUtils.makeTime(2026, 6, 1, 12)

    @After
    fun realTime() = TimeUtils.setCurrentTime(0)

    /** A controller of a moment at UTC, with the clock at [now]. */
    private fun controllerAtNow(): MomentController {
        TimeUtils.setCurrentTime(now)
        val moment = ForecastState()
        // A zero offset makes the moment's local time equal the pinned clock, so targets can be
        // built from now.
        moment.setTimeZone(0f)
        return MomentController(moment)
    }

    @Test
    fun aShortJumpIsInstantAndAPastTimeCollapsesToLive() {
        val controller = controllerAtNow()
        val moment = controller.moment
        // 30 * 60 * 1000 = 1,800,000 ms, half an hour after the pinned clock.
        val target = now + 30 * 60 * 1000L
        controller.setTargetLocalTimeMs(target)
        assertFalse(moment.isLive())
        assertEquals(target, moment.getLocalTime())
        assertFalse(controller.isLiveTransitionPending)

        // One hour before now is already past, so the controller makes the moment live instead of
        // holding a fixed time.
        controller.setInstantLocalTimeMs(now - TimeUtils.HOUR)
        assertTrue(moment.isLive())
        controller.dispose()
    }

    @Test
    fun goingLiveTellsItsListenersThatTheTransitionIsPendingAndWhenItEnds() {
        val controller = controllerAtNow()
        val moment = controller.moment
        val pending = ArrayList<Boolean>()
        // The listener reads the flag at each event, so the list records the state as it was at
        // every change.
        controller.onLiveTransitionStateChange.add { pending.add(controller.isLiveTransitionPending) }
        // half an hour ahead, so live comes at once
        controller.setInstantLocalTimeMs(now + 30 * 60 * 1000L)
        controller.goLive()
        assertEquals(listOf(true, false), pending)
        assertTrue(moment.isLive())
        controller.dispose()
    }
}

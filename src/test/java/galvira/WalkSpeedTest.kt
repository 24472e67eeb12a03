/*
 * Sets the landscape context's local time to two hours of one day and checks WalkSpeed's speed at
 * each, then checks that an assigned speed is returned as it stands.
 */
package galvira

import app.thunder.testContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class WalkSpeedTest {
    @Test
    fun speedFollowsTheLandscapeHourUntilOverridden() {
        val context = testContext()
        val walk = WalkSpeed(context)
        context.moment.setLocalTime(TimeUtils.makeTime(2024, 5, 1, 8))
        assertEquals(1f, walk.speed, 1e-5f)
        context.moment.setLocalTime(TimeUtils.makeTime(2024, 5, 1, 13))
        // At 13:00 the speed falls to 7/12 of its 8:00 value.
        assertEquals(7f / 12f, walk.speed, 1e-5f)
        walk.speed = 0.3f
        assertEquals(0.3f, walk.speed, 0f)
    }
}

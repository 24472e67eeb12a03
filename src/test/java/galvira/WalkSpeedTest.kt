package galvira

import app.event.AndroidSoundManager
import app.thunder.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class WalkSpeedTest {
    @Test
    fun speedFollowsTheLandscapeHourUntilOverridden() {
        val context = LandscapeContext(AndroidSoundManager(RuntimeEnvironment.getApplication(), "sounds"))
        val walk = WalkSpeed(context)
        context.moment.setLocalTime(TimeUtils.makeTime(2024, 5, 1, 8))
        assertEquals(1f, walk.speed, 1e-5f)
        context.moment.setLocalTime(TimeUtils.makeTime(2024, 5, 1, 13))
        assertEquals(7f / 12f, walk.speed, 1e-5f)
        walk.speed = 0.3f
        assertEquals(0.3f, walk.speed, 0f)
    }
}

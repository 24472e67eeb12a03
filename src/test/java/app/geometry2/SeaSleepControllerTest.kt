/*
 * Attaches a SeaSleepController under a "sea" world in a test village at 03:00 with a temperature
 * of 0, checks that it has no children, then warms the weather to 20 and moves the clock to noon
 * and checks that children have appeared.
 */
package app.geometry2

import app.village.withAttachedVillage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class SeaSleepControllerTest {
    @Test
    fun creaturesComeAtWakeTimeWhenItWarmedUpAtNight() = withAttachedVillage { arena, _ ->
        val context = arena.landscape.context
        // Only the hour of the current local time is replaced, and this happens before the
        // controller is attached.
        context.time.setLocalTime(TimeUtils.setHours(context.time.getLocalTime(), 3f))
        context.weather.temperature.value = 0f
        val sleep = SeaSleepController()
        val sea = RealWorld("sea")
        sea.addChild(sleep)
        arena.addChild(sea)
        assertEquals(0, sleep.children.size)
        context.weather.temperature.value = 20f
        // The temperature is raised before the clock moves, so the hour change is what the
        // controller sees while it is already warm.
        context.time.setLocalTime(TimeUtils.setHours(context.time.getLocalTime(), 12f))
        assertTrue(sleep.children.size > 0)
    }
}

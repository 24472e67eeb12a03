/*
 * Sets the landscape's local time to 6, 7, 21 and 22 o'clock on one day and checks isNightTime,
 * which is true only at 6 and 22.
 */
package app.snowman

import app.thunder.testContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class SnowmanControllerTest {
    @Test
    fun nightRunsFromTenInTheEveningUpToSevenInTheLandscapesLocalTime() {
        val snowman = SnowmanController()
        snowman.context = testContext()
        val day = TimeUtils.makeTime(2026, 1, 10)
        // The hours come in pairs on either side of each edge: 6 and 7 around the morning end, 21
        // and 22 around the evening start.
        val night = listOf(6, 7, 21, 22).map { hour ->
            snowman.context.moment.setLocalTime(day + hour * TimeUtils.HOUR)
            snowman.isNightTime()
        }
        assertEquals(listOf(true, false, false, true), night)
    }
}

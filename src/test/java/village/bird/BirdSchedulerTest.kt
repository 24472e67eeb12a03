/*
 * Checks that BirdScheduler is enabled by local hour: off at 6, on at 7 and 21, and off again at
 * 22.
 */
package village.bird

import app.thunder.testContext
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BirdSchedulerTest {
    @Test
    fun birdsFlyFromSevenUntilTenAtNight() {
        val scheduler = BirdScheduler().also { it.context = testContext() }
        val hour = 3_600_000L
        fun enabledAt(h: Long): Boolean {
            // Sets the moment's local time to h whole hours, so 7 gives 25,200,000 ms.
            scheduler.context.moment.setLocalTime(h * hour)
            return scheduler.isEnabled()
        }
        assertFalse(enabledAt(6))
        assertTrue(enabledAt(7))
        assertTrue(enabledAt(21))
        assertFalse(enabledAt(22))
    }
}

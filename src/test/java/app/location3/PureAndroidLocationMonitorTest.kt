package app.location3

import app.geo.Location
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PureAndroidLocationMonitorTest {
    private val minute = 60_000L
    private fun fix(accuracy: Float, time: Long, provider: String = "network") =
        Location(59.9, 30.3, accuracy = accuracy, time = time, provider = provider)

    @Test
    fun aFixReplacesTheCurrentOneByAgeFirstThenByAccuracy() {
        val monitor = PureAndroidLocationMonitor(RuntimeEnvironment.getApplication())
        val current = fix(600f, 100 * minute)
        assertTrue(monitor.isBetterLocation(current, null))
        // More than ten minutes apart, age alone decides.
        assertTrue(monitor.isBetterLocation(fix(2000f, 111 * minute), current))
        assertFalse(monitor.isBetterLocation(fix(50f, 89 * minute), current))
        // Within ten minutes: a more accurate fix wins even when older.
        assertTrue(monitor.isBetterLocation(fix(550f, 99 * minute), current))
        // A newer, less accurate fix wins only from the same provider, and only when at most 200 m worse.
        assertFalse(monitor.isBetterLocation(fix(900f, 101 * minute), current))
        assertTrue(monitor.isBetterLocation(fix(700f, 101 * minute), current))
        assertFalse(monitor.isBetterLocation(fix(700f, 101 * minute, "gps"), current))
    }
}

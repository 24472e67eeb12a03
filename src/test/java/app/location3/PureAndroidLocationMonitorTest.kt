/*
 * Tests how PureAndroidLocationMonitor picks fixes. isBetterLocation is called on fixes whose
 * times are whole minutes, against a current fix of 600 m accuracy at minute 100. The second test
 * seeds the platform's last known fixes for two providers and checks that a request delivers only
 * the better one, which also becomes the current location.
 */
package app.location3

import android.Manifest
import android.content.Context
import android.location.LocationManager
import app.geo.Location
import app.util.AppContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PureAndroidLocationMonitorTest {
    /**
     * One minute in milliseconds.
     */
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
        // The same 700 m fix from gps loses because the provider differs.
        assertFalse(monitor.isBetterLocation(fix(700f, 101 * minute, "gps"), current))
    }
    @Test
    fun theLastKnownRequestDeliversOnlyTheBestProvidersFix() {
        val app = RuntimeEnvironment.getApplication()
        AppContextHolder.setContext(app)
        // The fine location permission is granted so the manager hands out its last known fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        fun platformFix(provider: String, latitude: Double, time: Long) = android.location.Location(provider).also {
            it.latitude = latitude
            it.longitude = 30.3
            it.accuracy = 100f
            it.time = time
        }
        // the passive fix is fresh, the network one an hour older
        shadowOf(manager).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, platformFix(LocationManager.PASSIVE_PROVIDER, 59.9, 100 * minute))
        // The network fix at minute 40 is 60 minutes older than the passive one, so age alone
        // rules it out.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, platformFix(LocationManager.NETWORK_PROVIDER, 55.7, 40 * minute))
        val monitor = PureAndroidLocationMonitor(app)
        val delivered = ArrayList<Double>()
        monitor.onLocation.add { delivered.add(it!!.latitude) }
        // start() delivers at once: the list is checked without draining the looper.
        checkNotNull(monitor.createRequest()).start()
        assertEquals(listOf(59.9), delivered)
        assertEquals(59.9, monitor.currentLocation()!!.latitude, 0.0)
    }
}

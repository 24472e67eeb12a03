/*
 * Checks GoogleGeoLocationMonitor while Play services are absent. After startMonitoring, a network
 * fix simulated on the shadow manager reaches the onLocation listeners; after stopMonitoring, a
 * second fix does not. The looper is drained after each simulated fix so any delivery has happened
 * before the count is checked.
 */
package app.location4

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import app.geo.Location as GeoLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import rs.core.event.ChangeListener

@RunWith(RobolectricTestRunner::class)
class GoogleGeoLocationMonitorTest {
    @Test
    fun monitoringDeliversTheNetworkFixesUntilStopped() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The network provider is enabled so the simulated fixes come from a live provider.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        val monitor = GoogleGeoLocationMonitor(app)
        val fixes = ArrayList<GeoLocation?>()
        monitor.onLocation.add(ChangeListener { fixes.add(it) })
        // No Play services on this device.
        assertFalse(monitor.isAvailable)

        monitor.startMonitoring()
        shadowOf(manager).simulateLocation(fix(59.9, 30.3))
        ShadowLooper.idleMainLooper()
        monitor.stopMonitoring()
        shadowOf(manager).simulateLocation(fix(55.7, 37.6))
        ShadowLooper.idleMainLooper()

        // Exactly one fix arrived, and it is the first one at latitude 59.9; the fix sent after
        // stopping was not delivered.
        assertEquals(1, fixes.size)
        assertEquals(59.9, fixes[0]!!.latitude, 1e-9)
    }

    private fun fix(lat: Double, lon: Double) = Location(LocationManager.NETWORK_PROVIDER).apply {
        latitude = lat
        longitude = lon
        // Each fix is stamped with the current time.
        time = System.currentTimeMillis()
    }
}

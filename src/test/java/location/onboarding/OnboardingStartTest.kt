package location.onboarding

import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import app.server.LocalServerStart
import app.server.ServersStartTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.app.R
import yo.lib.mp.model.YoModel

/**
 * A first start shows the location onboarding, which asks for the location permission (against the local weather
 * server, whose IP detection names Lisbon): granted, the device's fix in Oslo becomes the home.
 */
class OnboardingStartTest : LocalServerStart() {
    companion object {
        /** A first start on a device that can locate itself, the onboarding's "Next", the permission [granted] or not. */
        fun answerThePermission(granted: Boolean): MainActivity {
            val app = RuntimeEnvironment.getApplication()
            // what a device gives: the app's own process (WorkManager runs work there only), location, its network provider
            app.applicationInfo.processName = app.packageName
            shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
            shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
            StartTest.prepare()
            ServersStartTest.connect()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            StartTest.runUntil { activity.findViewById<View>(R.id.button) != null }
            assertTrue(activity.supportFragmentManager.findFragmentById(R.id.dock) is LocationPermissionFragment)
            activity.findViewById<View>(R.id.button).performClick()
            val request = shadowOf(activity).lastRequestedPermission
            if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
            val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { answer })
            return activity
        }
    }

    @Test
    fun grantedTheFixBecomesTheHome() {
        val activity = answerThePermission(true)
        val locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        StartTest.runUntil { shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isNotEmpty() }
        shadowOf(locations).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 59.91
            longitude = 10.75
            accuracy = 20f
            time = System.currentTimeMillis()
        })
        StartTest.runUntil { activity.findViewById<View>(R.id.main_content) != null }
        assertTrue(activity.findViewById<View>(R.id.main_content).isShown)
        assertTrue(YoModel.locationManager.isGeoActive())
        assertEquals("gn:3143244", YoModel.locationManager.getHomeId())
    }
}

/** Refused, the onboarding offers the IP location; taken, it is the home on the main screen. */
class OnboardingRefusedStartTest : LocalServerStart() {
    @Test
    fun refusedItEndsOnTheMainScreen() {
        val activity = OnboardingStartTest.answerThePermission(false)
        StartTest.runUntil { activity.findViewById<View>(R.id.right_button) != null }
        activity.findViewById<View>(R.id.right_button).performClick()
        StartTest.runUntil { activity.findViewById<View>(R.id.main_content) != null }
        assertTrue(activity.findViewById<View>(R.id.main_content).isShown)
        assertFalse(YoModel.locationManager.isGeoActive())
        assertEquals("gn:2267057", YoModel.locationManager.getHomeId())
    }
}

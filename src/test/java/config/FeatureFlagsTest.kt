/*
 * Checks how FeatureFlags classifies the device under Robolectric screen qualifiers, how it reads
 * arrays of permission results, and the location permission state it reports together with
 * Assert.canRequestLocationPermission.
 */
package config

import a2.DeviceFlags
import android.Manifest
import app.permission2.PermissionType
import app.util.AppContextHolder
import android.content.pm.PackageManager
import debug.Assert
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class FeatureFlagsTest {
    @Before
    fun setUp() {
        // Each test stores the Robolectric application in AppContextHolder before reading any
        // flag.
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-normal")
    fun aNormalScreenIsAPhone() {
        assertTrue(FeatureFlags.isPhone)
        assertFalse(FeatureFlags.isTablet)
        assertFalse(FeatureFlags.isLargeScreen)
        assertFalse(FeatureFlags.isTv())
    }

    /**
     * sw600dp sets the smallest width to exactly 600, the lowest width the test's name counts as a
     * tablet.
     */
    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1280dp-large")
    fun aScreenOf600dpAndMoreIsATablet() {
        assertTrue(FeatureFlags.isTablet)
        assertTrue(FeatureFlags.isLargeScreen)
        assertFalse(FeatureFlags.isPhone)
        assertFalse(FeatureFlags.isTv())
    }

    /**
     * The television mode outweighs a 720 dp smallest width: the device is not a tablet although
     * it is wide enough to be one, and DeviceFlags agrees with FeatureFlags.
     */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h720dp-television")
    fun theTelevisionUiModeIsATvAndNoTablet() {
        assertTrue(FeatureFlags.isTv())
        assertTrue(DeviceFlags.isTv)
        assertFalse(FeatureFlags.isTablet)
        assertFalse(FeatureFlags.isPhone)
    }

    @Test
    fun permissionResultsAreAllGrantedOnlyWithoutADenial() {
        val granted = PackageManager.PERMISSION_GRANTED
        // A single PERMISSION_DENIED among the results is enough to make allGranted false.
        assertTrue(FeatureFlags.allGranted(intArrayOf(granted, granted)))
        assertFalse(FeatureFlags.allGranted(intArrayOf(granted, PackageManager.PERMISSION_DENIED)))
    }

    @Test
    fun theLocationPermissionIsAskedForUntilItIsGranted() {
        val app = RuntimeEnvironment.getApplication()
        // Declares the location hardware feature present, so only the permission is left
        // undecided.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        assertFalse(FeatureFlags.isGranted(PermissionType.LOCATION))
        assertTrue(Assert.canRequestLocationPermission)
        // The coarse permission alone makes LOCATION count as granted and stops further requests.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(FeatureFlags.isGranted(PermissionType.LOCATION))
        assertFalse(Assert.canRequestLocationPermission)
    }
}

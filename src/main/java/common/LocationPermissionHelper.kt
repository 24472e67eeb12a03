package common

import android.Manifest
import android.content.pm.PackageManager
import config.FeatureFlags

/**
 * The location permissions the app asks for, and how their answer is read: location counts as
 * allowed with either the fine or the coarse permission (as FeatureFlags.isLocationPermitted and
 * PermissionUiController's analytics read it).
 */
object LocationPermissionHelper {
    @JvmStatic
    fun getPermissions(): Array<String> =
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @JvmStatic
    fun hasPermission(): Boolean = FeatureFlags.isLocationPermitted

    @JvmStatic
    fun isGranted(grantResults: IntArray): Boolean = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
}

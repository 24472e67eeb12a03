/*
 * Answers permission questions from a plain Context. It also supplies the mapping from each
 * PermissionType to the manifest permission string, which ActivityPermissionChecker imports too.
 * Its default result check treats a request as successful only when FeatureFlags.allGranted
 * accepts every result.
 */
package permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import device.PermissionUtils
import app.permission2.PermissionManager
import app.permission2.PermissionType
import app.permission2.ResultCheck
import debug.Assert
import config.FeatureFlags

class PermissionChecker(private val context: Context) : PermissionManager() {
    override fun isGranted(permission: PermissionType): Boolean = when (permission) {
        // Location counts as granted with either the coarse or the fine permission.
        PermissionType.LOCATION -> FeatureFlags.isLocationPermitted
        // Storage is the only type checked against the system through PermissionUtils.
        PermissionType.STORAGE -> PermissionUtils.isGranted(context, permission.getPermissionName())
    }

    /**
     * Precondition: the context must be an Activity, or this cast throws ClassCastException.
     */
    override fun canRequest(permission: PermissionType): Boolean = Assert.shouldShowRationale(context as Activity, permission.getPermissionName())

    /**
     * A new handler is built on each call, and it holds no state.
     */
    override fun getResultCheck(): ResultCheck = DefaultSettingsHandler()

    class DefaultSettingsHandler : ResultCheck() {
        override fun checkResults(results: IntArray): Boolean = FeatureFlags.allGranted(results)
    }

    companion object {
        /**
         * Location maps to the fine permission only, so isGranted in ActivityPermissionChecker
         * asks the system about the fine permission alone.
         */
        fun PermissionType.getPermissionName(): String = when (this) {
            PermissionType.STORAGE -> Manifest.permission.WRITE_EXTERNAL_STORAGE
            PermissionType.LOCATION -> Manifest.permission.ACCESS_FINE_LOCATION
        }
    }
}

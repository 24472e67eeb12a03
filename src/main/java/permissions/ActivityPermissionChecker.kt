/*
 * Checks permission state for a single activity without keeping that activity alive. The checks go
 * to platform helpers using the activity, while result checking is handed to the wrapped manager.
 */
package permissions

import android.app.Activity
import device.PermissionUtils
import app.permission2.PermissionManager
import app.permission2.PermissionType
import app.permission2.ResultCheck
import permissions.PermissionChecker.Companion.getPermissionName
import debug.Assert
import java.lang.ref.WeakReference

/**
 * Holds the activity only weakly, so it can be garbage-collected while this checker is still
 * referenced. getResultCheck ignores the activity and returns the delegate's result, so the two
 * managers share one result policy.
 */
class ActivityPermissionChecker(activity: Activity, private val delegate: PermissionManager) : PermissionManager() {
    private val activityRef = WeakReference(activity)

    private fun getActivity(): Activity {
        // Once the activity has been collected, every permission check throws here instead of
        // returning false.
        return this.activityRef.get() ?: throw IllegalStateException("Required value was null.")
    }

    override fun isGranted(permission: PermissionType): Boolean = PermissionUtils.isGranted(getActivity(), permission.getPermissionName())

    override fun canRequest(permission: PermissionType): Boolean = Assert.shouldShowRationale(getActivity(), permission.getPermissionName())

    override fun getResultCheck(): ResultCheck? = this.delegate.getResultCheck()
}

package permissions

import app.permission2.PermissionType
import config.FeatureFlags

/** Whether the app may use shared storage (the landscape storage the wizard saves into). */
object StoragePermissions {
    /** As the file landscape repository reads it: no permission needed, or storage granted. */
    fun hasStorageAccess(): Boolean =
        FeatureFlags.skipsStoragePermission() || FeatureFlags.isGranted(PermissionType.STORAGE)
}

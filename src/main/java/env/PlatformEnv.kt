package env

import app.permission2.GrantCheck
import app.permission2.PermissionManager
import config.FeatureFlags
import yo.lib.mp.model.storage.LandscapeStorageAccess

/**
 * What the host hands the platform-neutral code at start: the orientation check, the permission
 * checker and the landscape storage.
 */
object PlatformEnv {
    @JvmStatic
    var orientationCheck: GrantCheck? = null

    @JvmStatic
    var permissionChecker: PermissionManager? = null

    private var storage: LandscapeStorageAccess? = null

    @JvmStatic
    fun getLandscapeStorage(): LandscapeStorageAccess? = storage

    @JvmStatic
    fun setLandscapeStorage(value: LandscapeStorageAccess) {
        storage = value
    }

    /**
     * Scoped storage: landscapes go to a user folder (PlatformInfo.isScopedStorage), once the storage
     * access framework is on and that folder is chosen; until then they stay in the app's own files.
     */
    @JvmStatic
    fun isScopedStorage(): Boolean = FeatureFlags.isSafEnabled() && storage?.isInitialized() == true
}

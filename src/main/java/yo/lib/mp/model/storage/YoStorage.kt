package yo.lib.mp.model.storage

import config.FeatureFlags

/** Holds the landscape storage that the host hands in at start. */
object YoStorage {
    private var landscapeStorageAccess: LandscapeStorageAccess? = null

    @JvmStatic
    fun setLandscapeStorageAccess(access: LandscapeStorageAccess) {
        landscapeStorageAccess = access
    }

    @JvmStatic
    fun getLandscapeStorageAccess(): LandscapeStorageAccess =
        checkNotNull(landscapeStorageAccess) { "Landscape storage is not set" }

    /** Landscapes are kept in a user folder from Android 10 on (FeatureFlags.isSafEnabled). */
    @JvmStatic
    fun isSafAvailable(): Boolean = FeatureFlags.isSafEnabled()
}

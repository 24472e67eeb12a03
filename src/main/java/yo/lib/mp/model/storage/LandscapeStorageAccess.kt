package yo.lib.mp.model.storage

/** The folder the user granted for landscapes (the storage access framework). */
abstract class LandscapeStorageAccess {
    abstract fun isStorageDirAvailable(): Boolean

    abstract fun getStorageUri(): String?

    abstract fun initializeWithUri(uri: String)

    abstract fun forgetCurrentStorageFolder()

    abstract fun isInitialized(): Boolean

    abstract fun isUsingPrimaryStorageRoot(): Boolean
}

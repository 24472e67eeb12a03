package bitmap.backup

import config.FeatureFlags
import landscape.saver.DocumentStorageSaver
import landscape.saver.FileStorageSaver
import photo2.PhotoData
import rs.core.RsError
import rs.core.task.Actor
import yo.lib.mp.model.landscapeStorage
import yo.lib.mp.model.storage.YoStorage

/**
 * The sky eraser's save of a landscape kept as one archive (a new one under the name the eraser found, or an
 * archive edited in place): the landscape's manifest, photo and mask are packed by the storage's saver, into the
 * storage folder when it is set up (SAF), else into a local folder: the authored landscapes' (attempt 0, as the
 * name checker picks it) or the folder type [attempt] names. [isRemoveSrc] deletes the picked photo once it is
 * saved. The result is the saved archive's path.
 */
class Platform(private val attempt: Int, private val photoData: PhotoData, private val landscapeName: String?) : Actor() {
    var isRemoveSrc = false
    private var path: String? = null

    override fun getResult(): String? = path

    override fun doRun() {
        val saver = if (attempt == 0 && FeatureFlags.isSafEnabled() && YoStorage.landscapeStorage.isInitialized()) {
            DocumentStorageSaver(photoData, landscapeName)
        } else {
            FileStorageSaver(if (attempt == 0) 6 else attempt, photoData, landscapeName)
        }
        saver.saved = isRemoveSrc
        path = saver.save()
        if (path == null) errorFinish(RsError("error", "Landscape save error"))
    }
}

package yo.lib.mp.window.edit

import rs.core.task.LoadTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

/**
 * Writes an authored landscape's files to the disk repository: its manifest, and the photo, the
 * sky mask and the .nomedia file (which keeps the photo out of the gallery) when they are given.
 */
class LandscapeSaveTask(val landscapeId: String) : LoadTask() {
    private var includeNomediaFile = false
    private var photoJpg: ByteArray? = null
    private var maskPng: ByteArray? = null

    init {
        name = "LandscapeSaveTask, $landscapeId"
    }

    fun setIncludeNomediaFile(value: Boolean) {
        includeNomediaFile = value
    }

    fun setPhotoJpg(value: ByteArray?) {
        photoJpg = value
    }

    fun setMaskPng(value: ByteArray?) {
        maskPng = value
    }

    override fun doInit() {
        val repo = YoModel.landscapeManager.diskRepo
        if (includeNomediaFile) add(repo.saveFile(landscapeId, ByteArray(0), LandscapeInfo.NO_MEDIA_FILE_NAME, "application/octet-stream"))
        photoJpg?.let { add(repo.saveFile(landscapeId, it, LandscapeInfo.PHOTO_FILE_NAME, LandscapeInfo.PHOTO_MIME_TYPE)) }
        maskPng?.let { add(repo.saveFile(landscapeId, it, LandscapeInfo.MASK_FILE_NAME, LandscapeInfo.MASK_MIME_TYPE)) }
        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: return
        add(repo.saveFile(landscapeId, LandscapeInfo.MANIFEST_FILE_NAME, info.manifest.serializeToString()))
    }
}

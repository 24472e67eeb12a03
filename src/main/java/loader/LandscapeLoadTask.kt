package loader

import android.graphics.BitmapFactory
import android.net.Uri
import app.bitmap.BitmapHelper
import app.util.AppContextHolder
import app.util.Clock
import java.io.IOException
import photo2.PhotoData
import photo2.PhotoLandscapeHelper
import rs.core.RsError
import rs.core.severe
import rs.core.task.DelayTask
import rs.core.task.LoadTask
import rs.core.task.ReloadTask
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Loads the edited landscape's bitmaps for the sky eraser's screens, after [delayMs]: the photo, in full
 * ([fullResolution]) or at the mask's size for editing (PhotoLandscapeHelper), and for a saved landscape first its
 * sky mask (an empty one, the photo's size, when it has none). The landscape's info belongs to the main thread, so the load runs there. [getResult] is the photo data,
 * or null when it could not be read.
 */
class LandscapeLoadTask(private val photoData: PhotoData, private val delayMs: Int, private val fullResolution: Boolean) : LoadTask() {
    private var result: PhotoData? = null

    fun getResult(): PhotoData? = result

    override fun doInit() {
        if (delayMs > 0) add(DelayTask(delayMs.toLong()))
        add(object : ReloadTask(Clock.mainThread()) {
            override fun doRun() {
                try {
                    photoData.isFullSize = fullResolution
                    val saved = photoData.sourcePhoto?.landscapeInfo
                    if (photoData.mask == null && photoData.uri == null && saved != null) {
                        try {
                            PhotoLandscapeHelper.openSource(Uri.parse(saved.id), LandscapeInfo.MASK_FILE_NAME).openStream()?.use {
                                photoData.mask = BitmapFactory.decodeStream(it)
                            }
                        } catch (e: IOException) {
                            // no sky mask yet: an empty one (no sky erased), the photo's size
                            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            PhotoLandscapeHelper.openSource(Uri.parse(saved.id), LandscapeInfo.PHOTO_FILE_NAME).openStream()?.use { BitmapFactory.decodeStream(it, null, bounds) }
                            photoData.mask = BitmapHelper.createEmptyBitmap(bounds.outWidth, bounds.outHeight)
                        }
                    }
                    result = PhotoLandscapeHelper(AppContextHolder.getContext()).loadPhoto(photoData)
                } catch (e: Exception) {
                    severe(e)
                    errorFinish(RsError("error", "Landscape load error", e.toString()))
                }
            }
        }, false, SUCCESSIVE)
    }
}

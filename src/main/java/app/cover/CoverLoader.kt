package app.cover

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.coroutines.CoroutineContexts
import app.settings.LandscapeViewItem
import app.util.AppContextHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import photo2.PhotoLandscapeHelper
import rs.core.event.BooleanProperty
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import java.io.IOException

/**
 * Loads the full cover of a landscape kept on the device (its file or a content url): the photo
 * inside it, as the thumbnail loader reads it, sampled down to about the screen's width; a built-in
 * landscape's is its bundled cover (assets/landscape/cover/<short id>.jpg, as the fragment and the
 * share name it). [onLoaded] gets the bitmap, or null when the photo can't be read.
 */
class CoverLoader {
    val isLoading = BooleanProperty(false)
    val onLoaded = BooleanProperty<Bitmap?>(null)
    private val scope = CoroutineScope(CoroutineContexts.withDispatcher(Dispatchers.Main))
    private var job: Job? = null

    fun load(item: LandscapeViewItem) {
        val info = item.landscapeInfo ?: LandscapeInfoCollection.getOrNull(item.landscapeId)
        val path = info?.localPath
        val uri = Uri.parse(if (path != null) "file://$path" else item.landscapeId)
        isLoading.set(true)
        job = scope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                if (LandscapeInfo.isNative(item.landscapeId)) decodeAsset(item.landscapeId) else decode(uri)
            }
            isLoading.set(false)
            onLoaded.dispatch(bitmap)
        }
    }

    private fun decode(uri: Uri): Bitmap? {
        return try {
            val source = PhotoLandscapeHelper.openSource(uri, LandscapeInfo.PHOTO_FILE_NAME)
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            source.openStream().use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0) return null
            val screenWidth = AppContextHolder.getContext().resources.displayMetrics.widthPixels
            val options = BitmapFactory.Options()
            options.inSampleSize = PhotoLandscapeHelper.powerOfTwoSampleSize(bounds.outWidth / screenWidth.coerceAtLeast(1), false)
            source.openStream().use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: IOException) {
            null
        }
    }

    private fun decodeAsset(landscapeId: String): Bitmap? {
        val path = "landscape/cover/${NativeLandscapeIds.findShortId(landscapeId)}.jpg"
        return try {
            AppContextHolder.getContext().assets.open(path).use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
    }

    fun dispose() {
        job?.cancel()
        job = null
        isLoading.removeAll()
        onLoaded.removeAll()
    }
}

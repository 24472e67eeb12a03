package thumbnail

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.util.AppContextHolder
import graphics.mask.ContentUriSource
import graphics.mask.StreamSource
import photo2.PhotoLandscapeHelper
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Writes a landscape's thumbnail file (ThumbnailTask): its photo, cut to the middle with the
 * thumbnail's proportions and scaled to width x height, saved as JPEG at the thumbnail path. Each
 * method returns that file, or null when the photo can't be read or the file can't be written.
 */
class ThumbnailFileBuilder {
    /** From an image file: a file:// or content:// uri. */
    fun createFromImage(uri: Uri, landscape: LandscapeInfo, width: Int, height: Int, thumbnailPath: String): File? =
        create(ContentUriSource(AppContextHolder.getContext(), uri), width, height, thumbnailPath)

    /** From the photo inside the landscape at [uri]: its folder or its archive. */
    fun createFromLandscape(uri: Uri, landscape: LandscapeInfo, width: Int, height: Int, thumbnailPath: String): File? {
        val source = try {
            PhotoLandscapeHelper.openSource(uri, LandscapeInfo.PHOTO_FILE_NAME)
        } catch (e: IOException) {
            return null
        }
        return create(source, width, height, thumbnailPath)
    }

    private fun create(source: StreamSource, width: Int, height: Int, thumbnailPath: String): File? {
        try {
            val bounds = BitmapFactory.Options()
            bounds.inJustDecodeBounds = true
            source.openStream().use { BitmapFactory.decodeStream(it, null, bounds) }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || width <= 0 || height <= 0) return null
            // The largest power-of-two sample that still leaves the photo no smaller than the thumbnail
            val options = BitmapFactory.Options()
            options.inSampleSize = PhotoLandscapeHelper.powerOfTwoSampleSize(min(bounds.outWidth / width, bounds.outHeight / height), false)
            val photo = source.openStream().use { BitmapFactory.decodeStream(it, null, options) } ?: return null
            val scale = max(width.toFloat() / photo.width, height.toFloat() / photo.height)
            val cropWidth = min(photo.width, (width / scale).roundToInt())
            val cropHeight = min(photo.height, (height / scale).roundToInt())
            val middle = Bitmap.createBitmap(photo, (photo.width - cropWidth) / 2, (photo.height - cropHeight) / 2, cropWidth, cropHeight)
            val thumbnail = Bitmap.createScaledBitmap(middle, width, height, true)
            val file = File(thumbnailPath)
            file.parentFile?.mkdirs()
            val written = FileOutputStream(file).use { thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            return if (written) file else null
        } catch (e: IOException) {
            return null
        }
    }
}

package app.display2

import android.media.ExifInterface
import java.io.InputStream

/**
 * Reads a photo's Exif orientation as the clockwise rotation, in degrees, that shows it upright.
 */
object ExifReader {
    @JvmStatic
    fun readOrientation(stream: InputStream): Int {
        return when (ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }
}

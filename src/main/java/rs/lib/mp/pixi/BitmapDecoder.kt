/*
 * Decodes encoded image bytes into a pixel bitmap by loading them, with format, into a new
 * RsBitmap.
 */
package rs.lib.mp.pixi

import image.bitmap2.PixelBitmap
import rs.core.RsError
import rs.lib.android.bitmap.RsBitmap

object BitmapDecoder {
    @Throws(RsError::class)
    fun decode(fileData: ByteArray, format: Int = 1): PixelBitmap {
        val bitmap = RsBitmap()
        bitmap.load(fileData, format)
        return bitmap
    }
}

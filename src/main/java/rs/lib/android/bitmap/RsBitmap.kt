/*
 * Bitmap that fills the PixelBitmap fields from file bytes: data with an ftyp box goes through
 * Android's BitmapFactory and is converted from ARGB to RGBA, and all other data goes to the base
 * loader.
 */
package rs.lib.android.bitmap

import android.graphics.BitmapFactory
import image.bitmap2.PixelBitmap
import rs.core.RsError
import rs.core.severe

class RsBitmap : PixelBitmap {

    constructor() : this(null, 0, 0, PixelFormat.RGBA)

    /**
     * channels is 1 only for GRAYSCALE and 4 otherwise; the no-arg constructor gives an empty RGBA
     * bitmap with null data and zero size.
     */
    constructor(data: ByteArray?, width: Int, height: Int, pixelFormat: PixelFormat) : super() {
            this.data = data
            this.width = width
            this.height = height
            this.channels = if (pixelFormat == PixelFormat.GRAYSCALE) 1 else 4
    }

    @Throws(RsError::class)
    override fun load(fileData: ByteArray, offset: Int) {
        // An OutOfMemoryError from either decode path becomes an RsError with the outOfMemory
        // code.
        try {
            if (PixelBitmap.hasFtypBox(fileData)) {
                try {
                    // Decodes the whole array, so offset is not used on this path; a null result
                    // leaves the bitmap unchanged and throws nothing.
                    val androidAndroidBitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.size)
                    if (androidAndroidBitmap != null) {
                        this.data = TextureUtil.toBytes(androidAndroidBitmap)
                        TextureUtil.convert_argb_to_rgba(this.data, -0x1000000.inv())
                        this.width = androidAndroidBitmap.width
                        this.height = androidAndroidBitmap.height
                        format = 4
                        this.channels = 4
                        // The pixels are already copied into data, so the Android bitmap's native
                        // memory can be freed here.
                        androidAndroidBitmap.recycle()
                    }
                } catch (e: IllegalArgumentException) {
                    severe("BitmapFactory.decodeByteArray() failed on HIEF file data")
                    throw RsError("error", "BitmapFactory.decodeByteArray() failed on HIEF file data")
                }
            } else {
                super.load(fileData, offset)
            }
        } catch (e: OutOfMemoryError) {
            throw RsError("outOfMemory", "Out of memory in RsBitmap.load()")
        }
    }

    enum class PixelFormat {
        GRAYSCALE, RGBA
    }
}

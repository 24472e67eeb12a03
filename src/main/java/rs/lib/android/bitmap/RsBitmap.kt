package rs.lib.android.bitmap

import android.graphics.BitmapFactory
import image.bitmap2.PixelBitmap
import rs.core.RsError
import rs.core.severe

class RsBitmap : PixelBitmap {

    constructor() : this(null, 0, 0, PixelFormat.RGBA)

    constructor(data: ByteArray?, width: Int, height: Int, pixelFormat: PixelFormat) : super() {
            setData(data)
            setWidth(width)
            setHeight(height)
            // Only GRAYSCALE gives one channel; every other format is stored as four.
            setChannels(if (pixelFormat == PixelFormat.GRAYSCALE) 1 else 4)
    }

    @Throws(RsError::class)
    override fun load(fileData: ByteArray, offset: Int) {
        try {
            // HIEF data is decoded through BitmapFactory; all other formats go to the base loader
            // with the offset.
            if (PixelBitmap.isHief(fileData)) {
                try {
                    // The offset is ignored here and the whole array is decoded.
                    val androidAndroidBitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.size)
                    // A null result leaves data, width and height unchanged without any report.
                    if (androidAndroidBitmap != null) {
                        setData(TextureUtil.toBytes(androidAndroidBitmap))
                        // -0x1000000.inv() is 0x00FFFFFF; the bytes are reordered from ARGB to
                        // RGBA before width and height are set.
                        TextureUtil.convert_argb_to_rgba(this.getData(), -0x1000000.inv())
                        setWidth(androidAndroidBitmap.width)
                        setHeight(androidAndroidBitmap.height)
                        format = 4
                        setChannels(4)
                        // Recycled only after the pixels have been copied out, since they are no
                        // longer needed.
                        androidAndroidBitmap.recycle()
                    }
                } catch (e: IllegalArgumentException) {
                    severe("BitmapFactory.decodeByteArray() failed on HIEF file data")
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

package rs.lib.android.bitmap

import android.graphics.Bitmap

/** Pixels of Android bitmaps as the byte arrays textures take. */
object TextureUtil {
    /** The pixels as bytes A, R, G, B, row by row. */
    fun toBytes(bitmap: Bitmap): ByteArray {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val bytes = ByteArray(pixels.size * 4)
        for (i in pixels.indices) {
            val p = pixels[i]
            bytes[i * 4] = (p ushr 24).toByte()
            bytes[i * 4 + 1] = (p shr 16).toByte()
            bytes[i * 4 + 2] = (p shr 8).toByte()
            bytes[i * 4 + 3] = p.toByte()
        }
        return bytes
    }

    /** Reorders A, R, G, B bytes to R, G, B, A in place, keeping only the colour bits of [rgbMask]. */
    fun convert_argb_to_rgba(data: ByteArray?, rgbMask: Int) {
        if (data == null) return
        var i = 0
        while (i + 3 < data.size) {
            val a = data[i]
            val rgb = ((data[i + 1].toInt() and 0xFF) shl 16 or ((data[i + 2].toInt() and 0xFF) shl 8) or (data[i + 3].toInt() and 0xFF)) and rgbMask
            data[i] = (rgb shr 16).toByte()
            data[i + 1] = (rgb shr 8).toByte()
            data[i + 2] = rgb.toByte()
            data[i + 3] = a
            i += 4
        }
    }

    /**
     * An RGBA copy of [bitmap]. Fully transparent pixels take [backgroundColor], so filtering at
     * the edges of shapes blends towards it. [key] names the image in errors.
     */
    fun toRsBitmap(bitmap: Bitmap, key: String?, backgroundColor: Int): RsBitmap {
        val data = toBytes(bitmap)
        convert_argb_to_rgba(data, 0xFFFFFF)
        var i = 0
        while (i < data.size) {
            if (data[i + 3].toInt() == 0) {
                data[i] = (backgroundColor shr 16).toByte()
                data[i + 1] = (backgroundColor shr 8).toByte()
                data[i + 2] = backgroundColor.toByte()
            }
            i += 4
        }
        return RsBitmap(data, bitmap.width, bitmap.height, RsBitmap.PixelFormat.RGBA)
    }
}

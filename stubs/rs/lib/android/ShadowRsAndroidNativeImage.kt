package rs.lib.android

import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the app's native library (rslibMp), which a device loads and the tests' JVM can't: Robolectric
 * instruments `rs.lib.android` (robolectric.properties), so the library's calls (physics, spine, GL buffers) do
 * nothing, and this shadow decodes an image file to RGBA pixels with the JVM's ImageIO, as the library's decoder does, and resizes
 * pixels (the photo landscape's outline blur).
 */
@Implements(RsAndroidNativeImage::class)
class ShadowRsAndroidNativeImage {
    /** outInfo: width, height, format (4: RGBA), error code (0; 2: unreadable). */
    @Implementation
    fun loadFromMemory(data: ByteArray, desiredChannels: Int, outInfo: IntArray): ByteArray? {
        val image = runCatching { ImageIO.read(ByteArrayInputStream(data)) }.getOrNull()
        if (image == null) {
            outInfo[3] = 2
            return null
        }
        val pixels = ByteArray(image.width * image.height * 4)
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val argb = image.getRGB(x, y)
            val i = (y * image.width + x) * 4
            pixels[i] = (argb shr 16).toByte()
            pixels[i + 1] = (argb shr 8).toByte()
            pixels[i + 2] = argb.toByte()
            pixels[i + 3] = (argb ushr 24).toByte()
        }
        outInfo[0] = image.width
        outInfo[1] = image.height
        outInfo[2] = 4
        outInfo[3] = 0
        return pixels
    }

    /** sourceInfo: width, height, channels; the pixels taken to [width] x [height] (the nearest source pixel), rows flipped on [flipY]. */
    @Implementation
    fun resize(pixels: ByteArray, sourceInfo: IntArray, width: Int, height: Int, smooth: Int, flipY: Boolean): ByteArray {
        val (w, h, channels) = sourceInfo
        val out = ByteArray(width * height * channels)
        for (y in 0 until height) {
            val sy = (if (flipY) height - 1 - y else y) * h / height
            for (x in 0 until width) System.arraycopy(pixels, (sy * w + x * w / width) * channels, out, (y * width + x) * channels, channels)
        }
        return out
    }
}

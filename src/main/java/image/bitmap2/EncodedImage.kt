/*
 * Wraps encoded image bytes, with a width and height that default to -1.
 */
package image.bitmap2

class EncodedImage(val data: ByteArray, width: Int = -1, height: Int = -1) {

    private val width: Int = width
    private val height: Int = height

    enum class ImageFormat {
        JPEG, PNG, RAW
    }
}

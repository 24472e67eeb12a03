/*
 * Holds a decoded image as a flat byte array with width, height and channel count, and applies
 * edits through the native image codec from SpineNativeProvider. Bytes are interleaved per pixel,
 * so the byte for channel c of pixel (x, y) sits at (y * width + x) * channels + c; getPixel and
 * extractChannel read it this way in Kotlin. Resize-based operations replace data, width and
 * height together, so callers can pass the current size straight back to the codec. A null data
 * array means an empty bitmap, and most editing methods return without doing anything in that
 * state.
 */
package image.bitmap2

import rs.core.RsError
import spine.bridge.SpineNativeProvider

open class PixelBitmap {

    /**
     * Interleaved pixel bytes, or null when nothing is loaded; isEmpty checks only this field.
     */
    var data: ByteArray? = null
        protected set
    var width: Int = 0
        protected set
    var height: Int = 0
        protected set
    var channels: Int = 4
        protected set
    var format: Int = 0
        protected set

    constructor()

    constructor(data: ByteArray?, width: Int, height: Int, channels: Int) {
        this.data = data
        this.width = width
        this.height = height
        this.channels = channels
    }

    fun clear() {
        data = null
        width = 0
        height = 0
    }

    /**
     * The codec reports width, height, format and an error code through returnValues; after
     * decoding, channels is set to 4 whatever n_channels was requested, and any JVM Error thrown
     * here is rethrown as an out-of-memory RsError.
     */
    open fun load(
        fileData: ByteArray,
        n_channels: Int = 1
    ) {
        try {
            // [0] width, [1] height, [2] format, [3] error code
            val returnValues = intArrayOf(0, 0, 0, 0, 0)
            data = SpineNativeProvider.getNative().getImageCodec().loadFromMemory(fileData, n_channels, returnValues)
            checkLoadError(returnValues.get(3), "[ByteArray]")
            width = returnValues[0]
            height = returnValues[1]
            format = returnValues[2]
            channels = 4
        } catch (e: Error) {
            throw RsError("outOfMemory", "Out of memory in RsBitmap.load()")
        }
    }

    fun resize(
        targetWidth: Int,
        targetHeight: Int,
        quality: Int
    ) {
        // Nothing happens when the size is unchanged or either target is below 1, so a computed
        // target of 0 (for example from limitSize on a very thin image) leaves the bitmap as it
        // is.
        if ((width == targetWidth && height == targetHeight) || targetWidth < 1 || targetHeight < 1) {
            return
        }

        if (data == null) {
            return
        }

        val newData = SpineNativeProvider.getNative().getImageCodec()
            .resize(
                data!!,
                intArrayOf(width, height, channels),
                targetWidth,
                targetHeight,
                quality,
                false
            )

        // A null result from the codec is treated as an allocation failure, and the old data and
        // size are kept.
        if (newData == null) {
            throw RsError("outOfMemory", "Out of memory in RsBitmap.resize()")
        }

        data = newData
        width = targetWidth
        height = targetHeight
    }

    /**
     * Scales the longer side to max and keeps the aspect ratio; for 2000x1000 with max 500, coeff
     * is 0.25 and the call is resize(500, 250). A square image takes the else branch, and an image
     * whose longer side equals max ends in a same-size resize, which does nothing.
     */
    fun limitSize(max: Int, quality: Int = 0) {
        if (width < max && height < max && max > 0) return

        val coeff: Float

        if (width > height) {
            coeff = max.toFloat() / width
            resize(max, (height * coeff).toInt(), quality)
        } else {
            coeff = max.toFloat() / height
            resize((width * coeff).toInt(), max, quality)
        }
    }

    /**
     * The alpha-like last channel is taken: index 1 for two channels and index 3 for four
     * channels. Any other channel count, or missing data, gives a one-channel bitmap with null
     * data.
     */
    fun toSingleChannel(): PixelBitmap {
        if (data == null) {
            return PixelBitmap(null, width, height, 1)
        }

        if (channels == 2) return extractChannel(1)
        if (channels == 4) return extractChannel(3)
        return PixelBitmap(null, width, height, 1)
    }

    fun copy(): PixelBitmap {
        if (data == null) return PixelBitmap(null, width, height, channels)

        return PixelBitmap(data!!.copyOf(), width, height, channels)
    }

    /**
     * Codes 1 to 4 map to an RsError; 0 or any other value returns normally.
     */
    protected fun checkLoadError(errorCode: Int, path: String) {
        if (errorCode == 1) {
            throw RsError("outOfMemory", "Out of memory. \"" + path + "\" ")
        } else if (errorCode == 2) {
            throw RsError("loadError", "Memory error or file is corrupted. \"" + path + "\" ")
        } else if (errorCode == 3) {
            throw RsError("loadError", "File isn't found. \"" + path + "\" ")
        } else if (errorCode == 4) {
            throw RsError("loadError", "Unknown error. \"" + path + "\" ")
        }
    }

    /**
     * Shrinks by the factor and then scales back up to lose detail. For 800x600 with value 4, the
     * image goes to 200x150 and then back to 800x600; a value of 1 makes the first resize a no-op.
     */
    fun downscale(value: Float) {
        if (value < 1f) {
            return
        }

        val oldSize = intArrayOf(width, height)

        resize((width / value).toInt(), (height / value).toInt(), 2)
        resize(oldSize[0], oldSize[1], 2)
    }

    /**
     * The blur runs at a size scaled by pixelDensity and the image is then resized back. With
     * 1000x500 and density 0.5, the codec blurs a 500x250 buffer and the image returns to
     * 1000x500. Both resizes use quality 0, whatever quality is passed for the blur.
     */
    fun blur(radius: Int, pixelDensity: Float, quality: Int) {
        if (data == null) return

        val oldSize = intArrayOf(width, height)

        resize((width * pixelDensity).toInt(), (height * pixelDensity).toInt(), 0)

        SpineNativeProvider.getNative().getImageCodec().gaussianBlur(
            data!!,
            intArrayOf(width, height, channels),
            radius,
            quality
        )

        resize(oldSize[0], oldSize[1], 0)
    }

    fun invert() {
        if (data == null) return

        SpineNativeProvider.getNative().getImageCodec().invert(data!!)
    }

    fun setTransparentColor(color: Long) {
        if (data == null) return
        SpineNativeProvider.getNative().getImageCodec().setTransparentColor(data!!, channels, color)
    }

    /**
     * Coordinates outside the image, or missing data, give 0. For width 10 and 4 channels, pixel
     * (2, 1) with component 3 reads index (1 * 10 + 2) * 4 + 3 = 51.
     */
    fun getPixel(x: Int, y: Int, component: Int): UByte {
        val bytes = data
        if (bytes == null || x < 0 || y < 0 || x >= width || y >= height) return 0u

        return bytes[(y * width + x) * channels + component].toUByte()
    }

    fun isEmpty(): Boolean {
        return data == null
    }

    /**
     * The result always has width * height bytes; when data is null they stay zero. A JVM Error
     * during allocation or copying becomes an out-of-memory RsError.
     */
    fun extractChannel(c: Int): PixelBitmap {
        try {
            val singleChannel = ByteArray(width * height)

            data?.let {
                for (i in singleChannel.indices) {
                    singleChannel[i] = it[i * channels + c]
                }
            }

            return PixelBitmap(singleChannel, width, height, 1)
        } catch (e: Error) {
            throw RsError("outOfMemory", "Out of memory in RsBitmap.extractChannel()")
        }
    }

    /**
     * Sizes and channel indices are checked before any data is touched, so a mismatch throws even
     * when either bitmap is empty; the copy itself runs only when both arrays exist.
     */
    fun copyChannelFrom(from: PixelBitmap, channelTo: Int, channelFrom: Int) {
        if (width != from.width || height != from.height) {
            throw IllegalStateException("Image sizes don't match: ${width}x$height vs ${from.width}x${from.height}")
        }
        if (channelTo >= channels) {
            throw IllegalStateException("channelTo=$channelTo is greater than channel count=$channels")
        }
        if (channelFrom >= from.channels) {
            throw IllegalStateException("channelFrom=$channelFrom is greater than channel count=${from.channels}")
        }

        val bytes = this.data
        val fromData = from.data
        if (bytes != null && fromData != null) {
            SpineNativeProvider.getNative().getImageCodec()
                .copyChannel(bytes, fromData, channelTo, channelFrom, this.channels)
        }
    }

    /**
     * The size check comes first, then an empty receiver returns quietly, while an empty source
     * fails in checkNotNull with IllegalStateException.
     */
    fun blendWith(srcBitmap: PixelBitmap, alphaPercent: Int) {
        if (width != srcBitmap.width || height != srcBitmap.height) {
            throw IllegalStateException("Image sizes don't match: ${width}x$height vs ${srcBitmap.width}x${srcBitmap.height}")
        }

        if (data == null) return

        SpineNativeProvider.getNative().getImageCodec().blend(
            data!!,
            checkNotNull(srcBitmap.data),
            intArrayOf(width, height, channels),
            alphaPercent
        )
    }

    companion object {
        // Checks for the "ftyp" box marker at bytes 4..7
        fun hasFtypBox(data: ByteArray): Boolean {
            // In the ISO base media file format, a 4-byte box size comes first and the "ftyp" box
            // type follows it; with fewer than 8 bytes the marker cannot be present.
            if (data.size < 8) return false
            return data[4] == 'f'.code.toByte() && data[5] == 't'.code.toByte() &&
                    data[6] == 'y'.code.toByte() && data[7] == 'p'.code.toByte()
        }
    }
}

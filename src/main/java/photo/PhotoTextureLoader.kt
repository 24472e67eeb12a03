/*
 * Reads a landscape's photo and mask files, decodes them into bitmaps, and writes the inverted
 * mask into channel 3 of the photo. load() is the entry point: it resets the previous results,
 * opens a PhotoFileHelper, reads both files and decodes the photo at a computed sample size. On
 * out-of-memory it doubles the sample size, up to 16, then applies mask and outline and hands the
 * bitmap to the callback. Most failures are recorded for getError instead of thrown. The decoded
 * bitmaps stay held until release(), while the raw file bytes are kept across calls.
 */
package photo

import report.ErrorReporter
import image.bitmap2.PixelBitmap
import rs.core.RsError
import rs.core.p
import rs.lib.mp.pixi.BitmapDecoder
import yo.lib.mp.model.landscape.LandscapeViewInfo

/*
This is a helper class to load photo and mask files and decode them to bitmap
 */
class PhotoTextureLoader(private val landscapeViewInfo: LandscapeViewInfo) {
    private var clearBackground = false
    private var photoBitmap: PixelBitmap? = null
    private var callback: ((PixelBitmap) -> Unit)? = null
    private var error: RsError? = null

    /**
     * Set in init to 0 for the night view id and to 0xffffff otherwise; load passes it to
     * setTransparentColor.
     */
    private var fillColor: Long
    private var keepMaskCopy = false
    private var maskCopy: PixelBitmap? = null
    private var sampleSize = 0
    private var fileLoader: PhotoFileHelper? = null
    /**
     * Neither load nor release clears the byte buffers, so a repeated load reuses the bytes read
     * before instead of reading the files again.
     */
    private var photoBytes: ByteArray? = null
    private var maskBytes: ByteArray? = null

    /** The landscape's folder or archive, read here: load() runs on a worker, and the info belongs to the thread that made the loader. */
    private val localPath = landscapeViewInfo.landscapeInfo.localPath

    init {
        fillColor = if (landscapeViewInfo.id == LandscapeViewInfo.ID_NIGHT) 0L else 0xffffffL
    }

    /**
     * Decodes at the given sample size, then caps the bitmap with limitSize(2880). On an RsError
     * the partial bitmap is cleared and the error rethrown; errors other than outOfMemory also
     * close the file helper. The stream is closed on every path.
     */
    private fun decodeBitmap(data: ByteArray, sampleSize: Int): PixelBitmap? {
        var photoBitmap: PixelBitmap? = null
        try {
            try {
                photoBitmap = BitmapDecoder.decode(data, sampleSize)
                photoBitmap.limitSize(2880)
            } catch (e: RsError) {
                if (e.id == "outOfMemory") {
                    photoBitmap?.clear()
                    throw e
                }
                photoBitmap?.clear()
                fileLoader?.close()
                throw e
            }
        } finally {
            fileLoader?.closeStream()
        }

        return photoBitmap
    }

    /**
     * Decodes the mask at a sample size chosen from the photo's dimensions, then resizes it to
     * exactly the photo's size so the pixels line up. It blurs only when the manifest radius is a
     * positive number: a radius of 0.5 gives a blur of 0.5 * 24 + 1 = 13.
     */
    private fun applyMask(photoBitmap: PixelBitmap, maskBytes: ByteArray): PixelBitmap? {
        val localPath1 = localPath
        if (photoBitmap.width <= 0 || photoBitmap.height <= 0) throw IllegalStateException(
            "Unexpected bitmap dimensions, width=" + photoBitmap.width + ", height=" + photoBitmap.height + ", landscapeLocalPath=" + localPath1
        )
        val maskSampleSize = SampleSizeCalculator.calculateSampleSizeForMinimum(
            maskBytes,
            photoBitmap.width,
            photoBitmap.height
        )
        // A null mask leaves the photo unmasked in load.
        val maskBitmap = decodeBitmap(maskBytes, maskSampleSize) ?: return null
        maskBitmap.resize(photoBitmap.width, photoBitmap.height, 0)
        val blurRadius = this.landscapeViewInfo.manifest.maskBlurRadius
        if (!java.lang.Float.isNaN(blurRadius) && blurRadius > 0.0f) {
            val radius = blurRadius * 24.0f + 1.0f
            val scale = this.landscapeViewInfo.manifest.maskBlurScale
            p("PhotoTextureLoadTask.renderLandscapeBitmap() blurRadius=$radius, scale=$scale")
            maskBitmap.blur(radius.toInt(), scale, 3)
        }
        // The copy is taken after blurring, so getMaskCopy returns the blurred mask.
        if (this.keepMaskCopy) {
            this.maskCopy = maskBitmap.copy()
        }
        return maskBitmap
    }

    private fun setError(message: String?) {
        error = RsError("error", message)
    }

    /**
     * Inverts the mask in place, copies it into channel 3 of the photo, and then clears the mask,
     * so the mask is unusable afterwards. With outline blur, the photo is replaced by a copy
     * downscaled by 2 and blended with it, and the original is cleared, so callers must use the
     * returned bitmap.
     */
    private fun applyOutline(photoBitmap: PixelBitmap, maskBitmap: PixelBitmap): PixelBitmap {
        val outlineBitmap = maskBitmap
        outlineBitmap.invert()
        photoBitmap.copyChannelFrom(outlineBitmap, 3, 3)
        outlineBitmap.clear()
        if (!this.landscapeViewInfo.manifest.isOutlineBlurRequired) {
            return photoBitmap
        }
        val outlineBitmap2 = photoBitmap.copy()
        outlineBitmap2.downscale(2.0f)
        outlineBitmap2.blendWith(photoBitmap, 1)
        photoBitmap.clear()
        return outlineBitmap2
    }

    fun getError(): RsError? {
        return this.error
    }

    fun getMaskCopy(): PixelBitmap? {
        return this.maskCopy
    }

    fun getPhotoBitmap(): PixelBitmap? {
        return this.photoBitmap
    }

    fun getSampleSize(): Int {
        return this.sampleSize
    }

    /**
     * Frees only the decoded bitmaps; the photo and mask bytes stay held.
     */
    fun release() {
        val bitmap = this.photoBitmap
        if (bitmap != null) {
            bitmap.clear()
        }
        this.photoBitmap = null
        val bitmap2 = this.maskCopy
        if (bitmap2 != null) {
            bitmap2.clear()
        }
        this.maskCopy = null
    }

    fun load() {
        val photoFileName: String
        var photoBitmap: PixelBitmap? = null
        var maskBitmap: PixelBitmap? = null
        val maskFileName: String
        this.photoBitmap = null
        this.error = null
        this.maskCopy = null
        this.sampleSize = 0
        val id = this.landscapeViewInfo.id
        if (id != null) {
            photoFileName = "${id}_photo.jpg"
            maskFileName = "${id}_mask.png"
        } else {
            photoFileName = "photo.jpg"
            maskFileName = "mask.png"
        }
        // Any helper left open by an earlier call is closed before a new one is opened.
        this.fileLoader?.close()
        this.fileLoader = null
        // A failure to open the landscape's files is recorded, not thrown.
        val fileLoader = try {
            PhotoFileHelper(this.landscapeViewInfo.landscapeInfo, localPath)
        } catch (e: RsError) {
            setError(e.message)
            return
        }
        this.fileLoader = fileLoader
        if (this.photoBytes == null) {
            // might be present if method was retried
            this.photoBytes = fileLoader.readFile(photoFileName)
        }
        val data1 = this.photoBytes
        if (data1 == null) {
            fileLoader.close()
            this.fileLoader = null
            setError("Photo-file is not read: $photoFileName")
            return
        }

        if (this.maskBytes == null) {
            // might be present if method was retried
            this.maskBytes = fileLoader.readFile(maskFileName)
        }
        val myPhotoBytes = this.photoBytes ?: throw IllegalStateException("Required value was null.")
        this.sampleSize = SampleSizeCalculator.calculateSampleSize(myPhotoBytes)
        // Each outOfMemory doubles the sample size: a start of 4 tries 4, 8 and 16, then reaches
        // 32, which ends the loop and records "Sample size greater than 16".
        while (this.sampleSize <= 16) {
            try {
                photoBitmap = decodeBitmap(myPhotoBytes, this.sampleSize)
                if (photoBitmap == null) {
                    ErrorReporter.reportException(IllegalStateException("Can't load bitmap"))
                    setError("Can't load landscape")
                    return
                }
                val maskBytes = this.maskBytes
                if (maskBytes != null) {
                    maskBitmap = applyMask(photoBitmap, maskBytes)
                    val maskBitmap2 = maskBitmap
                    if (maskBitmap2 != null) {
                        p("Photo w=${photoBitmap.width} h=${photoBitmap.height}")
                        p("Mask w=${maskBitmap2.width} h=${maskBitmap2.height}")
                        val clearColor = fillColor
                        photoBitmap = applyOutline(photoBitmap, maskBitmap2)
                        photoBitmap.setTransparentColor(clearColor)
                    }
                }
                this.photoBitmap = photoBitmap

                break
            } catch (re: RsError) {
                if (re.id == "outOfMemory") {
                    photoBitmap?.clear()
                    photoBitmap = null
                    maskBitmap?.clear()
                    this.sampleSize *= 2
                } else {
                    setError(re.message)
                    return
                }
            }
        }
        fileLoader.close()
        this.fileLoader = null
        if (this.sampleSize > 16) {
            setError("Sample size greater than 16")
            return
        }
        val bitmap = this.photoBitmap
        if (bitmap == null) {
            ErrorReporter.put("sampleSize", this.sampleSize)
            throw IllegalStateException("photo is null")
        } else {
            // Only the first row's bytes (width × channels) are zeroed: a width of 100 with 4
            // channels clears 400 bytes.
            if (this.clearBackground) {
                val data = bitmap.data ?: throw IllegalStateException("Required value was null.")
                val dataLength = bitmap.width * bitmap.channels
                for (i in 0 until dataLength) data[i] = 0.toByte()
            }
            // The callback runs synchronously on whichever thread called load.
            this.callback?.invoke(bitmap)
        }
    }

    fun setCallback(callback: ((PixelBitmap) -> Unit)?) {
        this.callback = callback
    }

    fun setClearBackground(value: Boolean) {
        this.clearBackground = value
    }

    /**
     * When set, load() keeps a copy of the decoded mask bitmap, available via getMaskCopy().
     */
    fun setKeepMaskCopy(value: Boolean) {
        this.keepMaskCopy = value
    }

    companion object
}

/*
 * Loads photos and landscape packages into PhotoData for editing, and builds and reads back the
 * camera-or-gallery pick flow. loadPhoto picks a path by what PhotoData holds: a picked URI, a
 * source landscape, or a landscape id. Every path ends in readPhoto, which reads the raw bytes,
 * works out the rotation and a power-of-two sample size that fits both the destination and the
 * heap, and then decodes. createCameraIntent stores the capture target in cameraUri, which
 * handleActivityResult later returns for camera results, so both must run on the same instance.
 * Companion helpers resolve landscape sources from file or content URIs, plain folders or zip
 * packages.
 */
package photo2

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils

import androidx.documentfile.provider.DocumentFile

import app.util.AppContextHolder
import debug.Assert
import app.display2.DisplayUtils
import app.display2.ExifReader
import i18n.Localizer
import app.ui.intent.IoUtils
import app.landscape2.LandscapeState
import app.logging2.AuthorLogger
import report.ErrorReporter

import graphics.mask.ContentUriSource
import graphics.mask.ContentZipEntrySource
import graphics.mask.FileSource
import graphics.mask.StreamSource

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipInputStream

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.roundToInt


import rs.core.MpLogger
import rs.core.severe
import rs.core.file.FileUtils
import rs.core.file.StoragePaths
import rs.lib.mp.pixi.Size

import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.storage.UrlContent
import yo.skyeraser.mp.core.NotEnoughMemoryException

/**
 * Holds per-instance state: the pending camera file and the sizing settings that readPhoto reads
 * on each call.
 */
class PhotoLandscapeHelper(private val myContext: Context) {

    /**
     * Set by createCameraIntent and handed back by applyCaptureResult, so it is null if no camera
     * intent was built on this instance.
     */
    private var cameraUri: Uri? = null
    /**
     * Multiplier applied to the 4-byte-per-pixel size in estimateMemoryMb; changed through
     * setMemoryFactor.
     */
    private var memoryFactor = 7
    /**
     * When non-null and the photo is not being edited, readPhoto decodes for this size and throws
     * on low memory instead of sampling further.
     */
    private var targetSize: Size? = null // strict destination size given by the caller

    /**
     * Maps landscapeType 3 to 6 to fixed folders, and any other value falls back to a landscape
     * folder under external storage. Only type 4 falls back to the internal cache when there is no
     * external cache.
     */
    fun getDirectoryPath(landscapeType: Int): String {
        val dirPath = when (landscapeType) {
            3 -> File(myContext.cacheDir.absolutePath, ".thumbnails")
            4 -> {
                var parent = myContext.externalCacheDir
                if (parent == null) parent = myContext.cacheDir
                File(parent, "imported_landscapes")
            }
            5 -> {
                File(myContext.externalCacheDir, ".landscapes_temp")
            }
            6 -> File(StoragePaths.root + "/landscape/my")
            else -> File(getStorageDir(), "landscape")
        }
        return dirPath.absolutePath
    }

    /**
     * The folder is not created here, so the returned File may not exist.
     */
    fun getFile(fileName: String, landscapeType: Int): File {
        val dir = File(getDirectoryPath(landscapeType))
        return File(dir, fileName)
    }

    /**
     * Each call makes a new UUID-named .jpg path under the camera folder and overwrites cameraUri,
     * so only the latest request's file is reported back. The folder is created with mkdirs, but
     * the file itself is left for the camera app to write.
     */
    @Throws(Exception::class)
    fun createCameraIntent(): Intent {
        val tempLandscape = File(myContext.getExternalFilesDir(null), Disk.getStoragePath())
        val dir = File(tempLandscape, "camera")
        dir.mkdirs()
        val file = File(dir, UUID.randomUUID().toString() + ".jpg")
        cameraUri = Uri.fromFile(file)
        val intentList: MutableList<Intent> = ArrayList()
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With no package manager this throws before any intent is built, although cameraUri
        // already holds the new file.
        val pm = myContext.packageManager ?: throw Exception("Can't find package manager")
        val cameraApps = pm.queryIntentActivities(captureIntent, 0)
        // Every activity that answers ACTION_IMAGE_CAPTURE gets its own explicit intent pointing
        // EXTRA_OUTPUT at the same file; entries without activityInfo are skipped.
        for (cameraInfo in cameraApps) {
            val cameraActivityInfo = cameraInfo.activityInfo ?: continue
            val packageName = cameraActivityInfo.packageName
            val intent = Intent(captureIntent)
                .setComponent(ComponentName(cameraActivityInfo.packageName, cameraActivityInfo.name))
                .setPackage(packageName)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
            intentList.add(intent)
        }
        // The gallery pick is the chooser's main intent, and the camera intents are offered
        // alongside it as EXTRA_INITIAL_INTENTS.
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val chooserIntent = Intent.createChooser(
            galleryIntent,
            Localizer.translate("Select source")
        )
        chooserIntent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            intentList.toTypedArray<Parcelable>()
        )
        return chooserIntent
    }

    // get the rotation for the photo: the rotation known from MediaStore plus the extra rotation
    private fun getPhotoRotation(photo: PhotoData, extraRotation: Int): Int {
        // Example: a stored orientation of 270 with an extra 180 gives 450 % 360 = 90.
        val rotation = getExifOrientation(photo.uri)
        return (rotation + extraRotation) % 360
    }

    /**
     * Reads MediaStore's ORIENTATION column through a content query, not the file's EXIF data. A
     * null URI, a refused query, an empty cursor or a missing column all give 0.
     */
    fun getExifOrientation(uri: Uri?): Int {
        var result = 0
        if (uri == null) {
            return result
        }
        val cursor = queryUri(myContext, uri)
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION)
                if (orientationColumn != -1) {
                    result = cursor.getInt(orientationColumn)
                }
            }
            // The cursor is closed on every path that obtained one.
            cursor.close()
        }
        return result
    }

    /**
     * Dispatch order matters: a set uri wins over sourcePhoto, which wins over landscapeInfo. The
     * last path needs landscapeInfo and throws IllegalStateException without it.
     */
    @Throws(IOException::class)
    fun loadPhoto(photoData: PhotoData): PhotoData {
        AuthorLogger.debug(LOG_TAG, "loadPhotoOrLandscape: photoData=%s", photoData)
        if (photoData.uri != null) {
            loadFromSource(photoData)
            return photoData
        }
        if (photoData.sourcePhoto != null) {
            loadFromLandscape(photoData)
            return photoData
        }
        val stream: InputStream? = null
        var mask: Bitmap
        try {
            val info0 = photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")
            val uri = Uri.parse(info0.id)
            // The mask is loaded only when absent, and before the photo, because readPhoto sizes
            // an edited photo to the mask.
            if (photoData.mask == null) {
                AuthorLogger.debug(LOG_TAG, "loading mask ...")
                //read mask
                mask = decodeBitmap(openSource(uri, "mask.png"))
                AuthorLogger.debug(LOG_TAG, "loaded mask with: " + mask.width + "x" + mask.height)
                photoData.mask = mask
            }
            //read photo
            photoData.bitmap = readPhoto(photoData,
                openSource(Uri.parse(info0.id), "photo.jpg"),
                0
            )
        } catch (t: Throwable) {
            // On any failure, the mask held by photoData, whether loaded here or supplied earlier,
            // is recycled and cleared before the error is rethrown.
            severe(t)
            val loadedMask = photoData.mask
            if (loadedMask != null) {
                loadedMask.recycle()
                photoData.mask = null
            }
            throw t
        } finally {
            IoUtils.closeQuietly(stream)
        }
        return photoData
    }


    /**
     * PNG is detected case-insensitively, first by a MIME type containing png, then by a last path
     * segment ending in .png. A URI with no path segment counts as not PNG.
     */
    private fun isPngSource(photoData: PhotoData): Boolean {
        val dataUri = photoData.uri ?: throw IllegalStateException("Required value was null.")
        val resolver = myContext.contentResolver
        val dataType = resolver.getType(dataUri)
        if (dataType != null) {
            // check that content type is PNG
            if (dataType.lowercase(Locale.getDefault()).contains("png")) return true
        }
        if (photoData.uri == null) return false
        // check if URI ends with .png
        val lastSegment = dataUri.lastPathSegment ?: return false
        return lastSegment.lowercase(Locale.getDefault()).endsWith(".png")
    }

    /**
     * Builds the mask from transparency instead of reading one: fully opaque pixels become
     * transparent in the mask, and all others become red.
     */
    private fun loadFromPng(photoData: PhotoData) {
        val TAG = "PhotoLandscapeHelper"
        AuthorLogger.debug(TAG, "loadDataFromPngSource: reading image ...")
        var stream: InputStream? = null
        try {
            // transform image
            val photoBitmap = readPhoto(
                photoData, ContentUriSource(
                    myContext, photoData.uri ?: throw IllegalStateException("Required value was null.")
                ), photoRotation = 0)
            photoData.bitmap = photoBitmap
            AuthorLogger.debug(TAG, "loadDataFromPngSource: generating mask and horizon level detection")
            // generate mask
            val maskBitmap = photoBitmap.copy(Bitmap.Config.ARGB_8888, true)
            val size = photoBitmap.height * photoBitmap.width
            val photoPixels = IntArray(size)
            val maskPixels = IntArray(size)
            photoBitmap.getPixels(
                photoPixels, 0, photoBitmap.width,
                0, 0, photoBitmap.width, photoBitmap.height
            )
            var horizonLevel = -1
            // Pixel i lies on row i / width, so the horizon ends up as the lowest row with any
            // non-opaque pixel. Example: with width 100, a translucent pixel at index 250 marks
            // row 2. If every pixel is opaque, it stays -1.
            for (i in 0 until size) {
                if (Color.alpha(photoPixels[i]) < 255) {
                    maskPixels[i] = Color.RED
                    horizonLevel = max(horizonLevel, i / photoBitmap.width)
                } else {
                    maskPixels[i] = Color.TRANSPARENT
                }
            }

            // update horizon level
            if (horizonLevel >= 0) {
                // The manifest is copied, changed and set back on the LandscapeInfo.
                val photoLandscapeInfo =
                    photoData.landscapeInfo ?: throw IllegalStateException("Required value was null.")
                val manifest = photoLandscapeInfo.manifest.copy()
                manifest.defaultView.horizonLevel = horizonLevel
                photoLandscapeInfo.setManifest(manifest)
            }
            // set generated mask pixels into image
            maskBitmap.setPixels(
                maskPixels, 0, maskBitmap.width,
                0, 0, maskBitmap.width, maskBitmap.height
            )
            photoData.mask = maskBitmap
        } finally {
            IoUtils.closeQuietly(stream)
        }
        AuthorLogger.debug(TAG, "loadDataFromPngSource: finished")
    }

    /**
     * The URI is decoded straight through readPhoto unless it looks like PNG, in which case the
     * mask is derived from alpha.
     */
    private fun loadFromSource(photoData: PhotoData) {
        val photoUri = photoData.uri ?: throw IllegalStateException("Required value was null.")
        val resolver = myContext.contentResolver
        val dataType = resolver.getType(photoUri)
        AuthorLogger.debug(LOG_TAG, "loadDataFromSource: dataType=%s", dataType)
        if (isPngSource(photoData)) {
            loadFromPng(photoData)
            return
        }
        photoData.bitmap = readPhoto(photoData, ContentUriSource(myContext, photoUri), photoRotation = 0)
    }

    /**
     * A photo derived from another landscape reads that landscape's photo.jpg. It applies the
     * rotation saved in that manifest's default view on top of the stored orientation.
     */
    @Throws(IOException::class)
    private fun loadFromLandscape(photoData: PhotoData) {
        AuthorLogger.debug(LOG_TAG, "loadFromSourceLandscape: source photoData=%s", photoData.sourcePhoto)
        val photoLandscape = photoData.sourcePhoto
        val photoLandscapeInfo = photoLandscape?.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        val uri: Uri = Uri.parse(photoLandscapeInfo.id) ?: throw IOException("Invalid url")
        val source = openSource(uri, "photo.jpg")
        photoData.bitmap = readPhoto(photoData, source, photoLandscapeInfo.manifest.defaultView.rotation)
    }

    /**
     * Anything but RESULT_OK for request code 100 returns a state with enabled left at its
     * default. Camera results take the stored cameraUri, while gallery results use the returned
     * data URI, with paths ending in yla rejected.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent): LandscapeState {
        val result = LandscapeState()
        if (resultCode != Activity.RESULT_OK || requestCode != 100) return result
        result.enabled = true
        if (isImageCaptureIntent(intent)) {
            applyCaptureResult(result)
            return result
        }
        val uri = intent.data
        if (uri == null) {
            result.enabled = false
            return result
        }
        // A data URI with no path throws instead of returning a disabled state.
        val path = uri.path ?: throw IllegalStateException("Required value was null.")
        if (path.endsWith("yla")) {
            // The assertion can only fail when MpLogger.rd is set; either way the state is
            // disabled.
            Assert.isTrue(!MpLogger.rd, "NOT implemented")
            result.enabled = false
            return result
        }
        applyPickedPhoto(uri, result)
        return result
    }

    /**
     * A null intent is treated as a camera result, as is one whose action is ACTION_IMAGE_CAPTURE.
     */
    private fun isImageCaptureIntent(intent: Intent?): Boolean {
        return intent == null || MediaStore.ACTION_IMAGE_CAPTURE == intent.action
    }

    private fun applyCaptureResult(result: LandscapeState) {
        result.uri = cameraUri
        result.visible = true
        result.selected = true
    }

    /**
     * Wraps the picked image in a temporary LandscapeInfo with id #temp and a picture manifest
     * that asks for outline blur.
     */
    private fun applyPickedPhoto(uri: Uri, result: LandscapeState) {
        val pr = LandscapeInfo("#temp")
        val ph = LandscapeManifest()
        ph.type = "picture"
        ph.defaultView.isOutlineBlurRequired = true
        pr.setManifest(ph)
        result.selected = true
        result.landscapeInfo = pr
        result.uri = uri
        val path = uri.toString()
        if (TextUtils.isEmpty(uri.scheme) && path.startsWith("/")) {
            result.uri = Uri.parse("file://$path")
        }
    }

    /**
     * Reads the whole stream into sourceBytes, decodes only the bounds first, picks a destination
     * size and a sample size, probes the heap, then decodes and rotates. The destination is the
     * mask size when editing (isFullSize false, mask required), targetSize when that is set, and
     * otherwise the real screen size.
     */
    private fun readPhoto(
        photoData: PhotoData,
        provider: StreamSource,
        photoRotation: Int
    ): Bitmap {
        val cropEdit = !photoData.isFullSize
        var strictPhotoSize = targetSize != null
        AuthorLogger.debug(LOG_TAG, "readPhoto: rotation=%d, editing=%b, strictSize=%b, provider=%s, photo=%s", photoRotation, cropEdit, strictPhotoSize, provider, photoData)
        val rawData = FileUtils.readBytes(provider.openStream() ?: throw IllegalStateException("Required value was null."))

        photoData.sourceBytes = rawData
        var rotation = getPhotoRotation(photoData, photoRotation)

        // get raw photo size
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(rawData, 0, rawData.size, options)
        // Bounds-only decoding leaves negative dimensions when the bytes are not a decodable
        // image.
        if (options.outWidth < 0 || options.outHeight < 0) {
            throw IOException("Can't decoding image")
        }
        val screenSize = DisplayUtils.getRealScreenSize(myContext)
        var screenWidth = screenSize[0]
        var screenHeight = screenSize[1]
        if (cropEdit) {
            // while editing, the mask size is the destination size
            val mask = photoData.mask ?: throw IllegalStateException("Required value was null.")
            screenWidth = mask.width
            screenHeight = mask.height
        } else if (strictPhotoSize) {
            // target size given by the caller
            val size = targetSize ?: throw IllegalStateException("Required value was null.")
            screenWidth = size.width.toInt()
            screenHeight = size.height.toInt()
        }
        AuthorLogger.debug(LOG_TAG, "readPhoto: destination width=%d, height=%d", screenWidth, screenHeight)
        AuthorLogger.debug(LOG_TAG, "readPhoto: raw image width=%d, height=%d ", options.outWidth, options.outHeight)

        // remember raw photo size
        photoData.width = options.outWidth
        // These raw dimensions are swapped below for quarter turns, and the scale and memory math
        // all use them.
        photoData.height = options.outHeight
        // When MediaStore plus the extra rotation give zero, the orientation is taken from the
        // EXIF data in the raw bytes instead.
        if (rotation == 0) {
            val exifOrientation = photoData.uri
            if (exifOrientation == null
                || !exifOrientation.scheme.equals("http", true)
                || !exifOrientation.scheme.equals("https", true)
            ) {
                rotation = ExifReader.readOrientation(ByteArrayInputStream(rawData))
            }
        }
        // A 90 or 270 degree turn swaps width and height, so 4000x3000 becomes 3000x4000 before
        // scaling.
        if (rotation % 180 != 0) {
            photoData.height = photoData.width.also { photoData.width = photoData.height }
        }

        // calculate needed sample size to scale to destination size
        val photoScale: Float = if (cropEdit) {
            val a = photoData.width.toFloat() / screenWidth
            //protect from wrong rounding (like 1.999999)
            val diff = ceil(a) - a
            // A ratio within 0.01 below the next integer is rounded up, so 1.995 becomes 2 and
            // samples by 2, while 2.5 is kept and floors to 2.
            if (diff < 0.01) {
                AuthorLogger.debug(LOG_TAG, "readPhoto: rounding scale factor to %f", ceil(a).toFloat())
                ceil(a).toFloat()
            } else {
                a
            }
        } else {
            val a = max(photoData.width, photoData.height).toFloat()
            val b = min(screenWidth, screenHeight).toFloat()
            a / b
        }
        val maxAvailableScale = 16
        // The floored scale is rounded down to a power of two and capped at 16. Example: 3.70
        // floors to 3, which gives sample size 2.
        var photoSampleSize = min(powerOfTwoSampleSize(round(floor(photoScale.toDouble())).toInt(), false), maxAvailableScale)
        var heapStatus: Long
        // Each pass estimates the decoded size plus 20% and tries to allocate that many bytes.
        // Example: 2000x1500 after sampling by 2, with factor 7, is 84,000,000 / 1024 / 1024 = 80
        // MB, plus ceil(16.0), giving 96 MB. On failure, free-size decodes double the sample size,
        // strict-size decodes throw at once, and edits keep the size but turn features off.
        while (photoSampleSize <= maxAvailableScale) {
            AuthorLogger.debug(LOG_TAG, "readPhoto: sample size %d", photoSampleSize)
            val memoryMb = estimateMemoryMb(
                photoData.width / photoSampleSize,
                photoData.height / photoSampleSize
            )
            val reservedMb = memoryMb + ceil((memoryMb * 0.2f).toDouble()).roundToInt()
            heapStatus = reservedMb.toLong()
            // availableMb is only logged here; the allocation probe decides.
            val availableMb = Assert.availableMemoryMb().roundToInt()
            AuthorLogger.debug(LOG_TAG, "readPhoto: testing memory capability. Required %d Mb, available %d Mb", heapStatus, availableMb)
            try {
                testMemoryAllocation(heapStatus * 1024 * 1024)
                break
            } catch (e: OutOfMemoryError) {
                AuthorLogger.debug(LOG_TAG, "testMemoryAllocation: testing FAILED")
                // adjust to the available memory
                if (cropEdit) {
                    // not enough memory while editing: disable cropping
                    photoData.cropEnabled = false
                    // One ARGB_8888 buffer in MB at the chosen sample size. Horizon editing needs
                    // room for three such buffers, and mask editing for two plus 4 MB, each with
                    // the 20% margin of hasMemoryFor.
                    heapStatus = (photoData.width / photoSampleSize * (photoData.height / photoSampleSize) * 4 / 1024 / 1024).toLong()

                    // disable horizon editing in case 3 buffers of 4byte pixels could not be allocated
                    photoData.horizonEnabled = hasMemoryFor(3 * heapStatus)
                    //disable mask edit
                    photoData.maskEnabled = hasMemoryFor(2 * heapStatus + 4)
                    AuthorLogger.info(LOG_TAG, "readPhoto: disabling mask edit, cropEdit=%b, horizonEdit=%b",
                        photoData.cropEnabled, photoData.horizonEnabled)
                    break
                } else {
                    if (strictPhotoSize) {
                        //not enough memory. Stop scaling
                        AuthorLogger.info(LOG_TAG, "readPhoto: not enough memory for strict size photo and all needed buffers")
                        throw NotEnoughMemoryException("Not enough memory")
                    }
                    photoSampleSize *= 2
                }
            }
        }

        // Reached only after doubling past 16, that is when even sampling by 16 found no memory.
        if (photoSampleSize > maxAvailableScale) {
            AuthorLogger.info(LOG_TAG, "readPhoto: max sample size reached!")
            throw NotEnoughMemoryException("Not enough memory")
        }
        // decode photo using inSampleSize
        val options2 = BitmapFactory.Options()
        options2.inSampleSize = photoSampleSize
        // Stored in photoData alongside the raw width and height recorded above.
        photoData.sampleSize = photoSampleSize

        var bitmap: Bitmap? = null
        var dst: Bitmap? = null
        try {
            bitmap = BitmapFactory.decodeByteArray(rawData, 0, rawData.size, options2)
            if (bitmap == null) {
                throw IOException("Can't load photo")
            } else if (rotation != 0) {
                // rotate bitmap if required
                val matrix = Matrix()
                matrix.setRotate(rotation.toFloat())
                // The rotated copy replaces the decoded bitmap, which is recycled right away to
                // free its memory.
                dst = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
                bitmap.recycle()
            } else {
                dst = bitmap
            }
        } catch (ex: OutOfMemoryError) {
            (if (bitmap != null) {
                bitmap.recycle()
                throw ex
            } else {
                dst
            })
        }
        // After an OutOfMemoryError during decoding itself, dst is still null here, so this throws
        // IllegalStateException. An OutOfMemoryError during rotation was already rethrown after
        // recycling the decoded bitmap.
        val res = dst ?: throw IllegalStateException("Required value was null.")
        AuthorLogger.debug(LOG_TAG, "readPhoto: result width=%d, height=%d rotate=%d, sampleSize=%d",
            res.width, res.height, rotation, photoData.sampleSize)

        // make sure mask and photo image size are same
        val mask = photoData.mask
        // A size mismatch with the mask throws only when MpLogger.rd is set; otherwise it is
        // reported and the photo is still returned.
        if (mask != null && !sameSize(res, mask)) {
            val msg = "Photo size differs from mask"
            AuthorLogger.info(LOG_TAG, msg)
            val t = RuntimeException(msg)
            if (MpLogger.rd) {
                throw t
            } else {
                ErrorReporter.report(t)
            }
        }
        return res
    }

    // try allocate a memory block of given bytesSize
    private fun testMemoryAllocation(bytesSize: Long) {
        // An OutOfMemoryError here propagates to readPhoto's loop. On success, the block is
        // dropped and a collection is requested so the probe does not hold the memory.
        val bytes = ByteArray(bytesSize.toInt())
        AuthorLogger.debug(LOG_TAG, "testMemoryAllocation: testing OK.")
        Runtime.getRuntime().gc()
    }

    fun setMemoryFactor(memoryFactor: Int) {
        this.memoryFactor = memoryFactor
    }

    /**
     * Passing null returns readPhoto to screen-sized decoding.
     */
    fun setTargetSize(targetSize: Size?) {
        this.targetSize = targetSize
    }

    /**
     * Rotation is taken modulo 360, and the source bitmap is not recycled, so the caller owns
     * both.
     */
    fun rotateBitmap(bitmap: Bitmap, rotation: Int): Bitmap {
        val matrix = Matrix()
        matrix.setRotate((rotation % 360).toFloat())
        val dst =
            Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.width,
                bitmap.height,
                matrix,
                false
            )
        return dst
    }

    private fun getStorageDir(): File {
        // Uses the shared external storage root with Disk's storage path, unlike the app-specific
        // folders above.
        return File(Environment.getExternalStorageDirectory(), Disk.getStoragePath())
    }

    private fun sameSize(b1: Bitmap, b2: Bitmap): Boolean {
        return b1.width == b2.width && b1.height == b2.height
    }

    /**
     * Adds a 20% margin, rounded up, so 10 MB needs 12 MB available.
     */
    private fun hasMemoryFor(memMb: Long): Boolean {
        val minimumMb = memMb + ceil(memMb * 0.2f).roundToInt()
        val availableMb = Assert.availableMemoryMb().roundToInt()
        return availableMb >= minimumMb
    }

    /**
     * Integer math truncates: 1000x1000 with factor 7 is 28,000,000 bytes, which gives 26 MB.
     */
    private fun estimateMemoryMb(width: Int, height: Int): Int {
        return width * height * 4 /*ARGB_8888*/ * memoryFactor / 1024 / 1024
    }

    /**
     * The stream is closed in every case, and a null decode becomes an IOException naming the
     * provider.
     */
    @Throws(IOException::class)
    private fun decodeBitmap(provider: StreamSource): Bitmap {
        var maskStream: InputStream? = null
        try {
            maskStream = provider.openStream()
            return BitmapFactory.decodeStream(maskStream)
                ?: throw IOException("Problem decoding stream from $provider")
        } finally {
            if (maskStream != null) {
                IoUtils.closeQuietly(maskStream)
            }
        }
    }

    companion object {

        private const val LOG_TAG = "PhotoLandscapeHelper"

        /**
         * Example: alps becomes alps.yla.
         */
        fun withLandscapeExtension(name: String): String {
            return name + ".yla"
        }

        /** The landscapes in [dir], as MoveLandscapesTask moves them: folders holding landscape.ywlj and .yla files. */
        fun listLandscapes(dir: File): List<File> =
            dir.listFiles()?.filter { it.isDirectory && File(it, "landscape.ywlj").exists() || it.name.endsWith("yla") } ?: emptyList()

        /**
         * A SecurityException yields null; otherwise the caller owns the cursor and must close it.
         */
        fun queryUri(context: Context, uri: Uri): Cursor? {
            return try {
                context.contentResolver.query(
                    uri,
                    null,
                    null,
                    null,
                    null
                )
            } catch (se: SecurityException) {
                null
            }
        }

        /**
         * Rounds a positive size to a power of two via log2. Example: 5 has log2 ≈ 2.32, giving 4
         * rounded down or 8 rounded up. A size of 1 gives 1, and zero or negative sizes also give
         * 1.
         */
        fun powerOfTwoSampleSize(size: Int, roundUp: Boolean): Int {
            if (size <= 0) return 1
            val log2 = ln(size.toDouble()) / ln(2.0)
            val exponent = (if (roundUp) ceil(log2) else floor(log2)).toInt()
            return 2.0.pow(exponent.toDouble()).toInt()
        }

        /**
         * Resolves one named file inside a landscape given as a file or content URI, and any other
         * scheme throws IOException. The scheme checks compare prefixes only.
         */
        @Throws(IOException::class)
        fun openSource(uri: Uri, fileName: String): StreamSource {
            val context = AppContextHolder.getContext()
            val scheme = uri.scheme
            if (scheme == null || !scheme.startsWith("file")) {
                val scheme2 = uri.scheme
                if (scheme2 == null || !scheme2.startsWith("content")) {
                    throw IOException("Unsupported landscape $uri")
                }
                val uriDocument0 = DocumentFile.fromSingleUri(context, uri)
                    ?: throw IOException(
                        "Can't open $uri"
                    )
                // A single content document is scanned as a zip for an entry whose name matches
                // exactly. The scan only checks that the entry exists before a
                // ContentZipEntrySource is built from the URI and name, and a missing entry
                // throws.
                if (!uriDocument0.isDirectory()) {
                    val inputStream = context.contentResolver.openInputStream(uri)
                    val zipInputStream = ZipInputStream(inputStream)
                    try {
                        var entry = zipInputStream.nextEntry
                        while (entry != null) {
                            if (entry.name == fileName) {
                                IoUtils.closeQuietly(zipInputStream)
                                return ContentZipEntrySource(context, uri, fileName)
                            }
                            entry = zipInputStream.nextEntry
                        }
                    } catch (e: IOException) {
                        IoUtils.closeQuietly(zipInputStream)
                        throw e
                    }
                    IoUtils.closeQuietly(zipInputStream)
                    throw IOException("File NOT found $fileName")
                }
                // A content folder is searched for the file by name, and a missing file throws.
                return ContentUriSource(context, (
                        UrlContent.findFileInContentUrl(uri, fileName)
                            ?: throw IOException(
                                "Can't open file $fileName"
                            )).getUri())
            }
            val path = uri.toString()
            val uriStr = path.replace("file://", "")
            //can be a local file or a local directory
            val f = File(uriStr)
            return if (f.isDirectory) {
                FileSource(File(f, fileName))
            } else {
                ContentZipEntrySource(context, uri, fileName)
            }
        }

        fun isLandscapeDirectory(id: String): Boolean {
            if (id.startsWith("file://")) {
                return File(
                    id.removePrefix("file://")
                ).isDirectory()
            }
            return UrlContent.isDirectory(id)
        }

        /**
         * Only regular files ending in .yla are kept, and a folder that cannot be listed gives an
         * empty list.
         */
        fun listLandscapeFiles(dir: File): List<File> {
            val files = dir.listFiles()?: arrayOf<File>()
            return files.asSequence()
                .filter {
                    it.isFile && it.name.endsWith(".yla")
            }.toList()
        }
    }
}

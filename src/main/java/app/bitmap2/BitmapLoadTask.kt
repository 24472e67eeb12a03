/*
 * Loads one image, named either by a path or by a raw resource id, into a PixelBitmap for
 * BitmapManager. doStart registers the task with BitmapManager and starts an inner
 * BitmapDecodeTask. That task opens the stream, decodes it, optionally extracts WallpaperColors,
 * and posts the outcome back through the thread controller to onLoadFinish. onLoadFinish ends the
 * task with done() or errorFinish(), and doFinish then reports to BitmapManager.onLoadTaskFinish,
 * which takes the bitmap from the task's bitmap field. A cancelled task frees its decoded bitmap
 * itself instead of handing it over.
 */
package app.bitmap2

import i18n.Localizer
import analytics.Analytics
import report.ErrorReporter
import android.app.WallpaperColors
import android.content.Context
import android.content.res.AssetManager
import android.graphics.BitmapFactory
import app.util.AdsState
import app.util.AppContextHolder
import app.util.Clock
import image.bitmap2.BitmapHelper
import image.bitmap2.PixelBitmap
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream
import rs.core.RsError
import rs.core.analyticsAssert
import rs.core.formatStackTrace
import rs.core.logInfo
import rs.core.severe
import rs.core.task.ReloadTask
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.lib.android.bitmap.TextureUtil
import rs.lib.mp.pixi.BitmapDecoder

class BitmapLoadTask : Task2 {
    /**
     * Used only for resource loads, to open the raw resource; path loads take their AssetManager
     * from AppContextHolder, so context may be null for them.
     */
    private val context: Context?
    private val resourceId: Int
    /**
     * resourceId is -1 for path tasks and path is null for resource tasks; key and the inner
     * stream lookup both branch on these two markers.
     */
    private val path: String?
    var bitmap: PixelBitmap? = null
        /**
         * Holds the decoded bitmap from onLoadFinish until done() returns, long enough for
         * BitmapManager.onLoadTaskFinish to read it; every failure branch sets it back to null.
         */
        private set
    /**
     * When true on API O_MR1 or later, the decode task also computes WallpaperColors from a
     * successful decode and stores them in wallpaperColors before onLoadFinish runs.
     */
    var wallpaperColorsEnabled = false
    var wallpaperColors: WallpaperColors? = null
    /**
     * Passed to TextureUtil.toRsBitmap on the BitmapFactory path only; the pixi decoder path does
     * not read it.
     */
    var backgroundColor: Int = 0xffffff

    /**
     * Path form; the path is both the task name and the BitmapManager key.
     */
    constructor(context: Context?, path: String) {
        resourceId = -1
        this.context = context
        this.path = path
        setName(this.path)
    }

    /**
     * Resource form; the key becomes BitmapManager.keyForResource(resourceId), e.g. "res:42" for
     * id 42.
     */
    constructor(context: Context?, resourceId: Int) {
        this.resourceId = resourceId
        this.path = null
        this.context = context
        setName("resource=" + resourceId)
    }

    /**
     * Runs on the thread controller with the decode outcome. Cancelled tasks free the bitmap and
     * notify BitmapManager directly; an error frees any partial bitmap and calls errorFinish; a
     * null bitmap without an error is reported and turned into an error; otherwise done()
     * completes the task.
     */
    private fun onLoadFinish(bitmap: PixelBitmap?, e: RsError?) {
        if (BitmapManager.debugEnabled) {
            logInfo("BitmapLoadTask.onLoadFinish(), key=" + key + ", cancelled=" + this.isCancelled)
        }
        // This branch calls neither done() nor errorFinish(), so BitmapManager is told here; the
        // manager only detaches a cancelled task and never keeps its bitmap, which is why it is
        // cleared first.
        if (this.isCancelled) {
            if (bitmap != null) {
                bitmap.clear()
                if (BitmapManager.debugEnabled) {
                    // Rough size at 4 bytes per pixel with integer division, e.g. 2000x1500 gives
                    // 12,000,000 / 1000 / 1000 = 12 MB.
                    logInfo("bitmap released " + bitmap.width + "x" + bitmap.height
                            + ", " + bitmap.width * bitmap.height * 4 / 1000 / 1000
                            + " MB" + ", path=" + path)
                }
            }
            this.bitmap = null
            BitmapManager.onLoadTaskFinish(this)
            return
        }
        // Set before done() because doFinish passes the task to BitmapManager.onLoadTaskFinish,
        // which reads task.bitmap.
        this.bitmap = bitmap
        if (e != null) {
            bitmap?.clear()
            this.bitmap = null
            errorFinish(e)
            return
        }
        if (bitmap == null) {
            ErrorReporter.put("myPath", path)
            ErrorReporter.logException(IllegalStateException("bitmap is null with no error"))
            errorFinish(RsError("error", "bitmap is null, but no error"))
            return
        }
        this.done()
        // By now the manager has stored or cleared the bitmap, so the task drops its reference.
        this.bitmap = null
    }

    override fun doFinish(e: TaskResult) {
        super.doFinish(e)
        BitmapManager.onLoadTaskFinish(this)
    }

    override fun doStart() {
        // Must start on the thread controller's thread, because the BitmapManager methods called
        // below assert that same thread.
        Clock.threadController().assertThread()
        if (BitmapManager.debugEnabled) {
            logInfo("BitmapLoadTask.doStart(), key=" + this.key)
        }
        // Registers this task on the key's entry so getTaskByPath, getTaskByResource and releases
        // can find it while loading.
        BitmapManager.onLoadTaskStart(this)
        val assetManager = AppContextHolder.getContext().assets
        // For resource tasks path is null, so the decode task falls through to the raw resource
        // branch.
        val task = BitmapDecodeTask(assetManager, path)
        task.start()
    }

    val key: String
        get() {
            // e.g. a task built with resource id 42 yields "res:42"; a path task yields its path
            // unchanged.
            if (resourceId != -1) {
                return BitmapManager.keyForResource(resourceId)
            }
            return checkNotNull(path)
        }

    /**
     * Reads and decodes the bitmap on a worker thread, then reports the result back to the owning task.
     */
    private inner class BitmapDecodeTask(
        private val assetManager: AssetManager,
        private val filePath: String?
    ) : ReloadTask(Clock.threadController()) {
        private var decodedBitmap: PixelBitmap? = null

        private val inputStream: InputStream?
            get() {
                // load bitmap from file or from resources
                try {
                    var inputStream: InputStream? = null

                    val filePath = filePath
                    if (filePath != null) {
                        var doLoadFromFile =
                            !filePath.contains("://") && !filePath.startsWith("/")
                        var fixedPath2 = filePath

                        if (fixedPath2.startsWith("assets://")) {
                            fixedPath2 = fixedPath2.substring(9)
                            doLoadFromFile = true
                        }

                        if (doLoadFromFile) {
                            var inputStream2: InputStream?
                            val packedFilePath = fixedPath2.split(":")
                            // Exactly two parts means archive:entry; a name with more than one
                            // colon splits into more parts and is opened whole as an asset.
                            if (packedFilePath.size == 2) {
                                try {
                                    // The archive is looked up in assets first and, if that
                                    // throws, as a plain file path.
                                    inputStream2 = assetManager.open(packedFilePath[0])
                                } catch (e2: IOException) {
                                    inputStream2 = FileInputStream(packedFilePath[0])
                                }

                                // Entries are scanned in order and the first one whose name
                                // matches wins; reads from the returned ZipInputStream then yield
                                // only that entry's bytes.
                                val zis = ZipInputStream(inputStream2)
                                while (true) {
                                    val entry = zis.nextEntry
                                    if (entry == null) {
                                        zis.close()
                                        // No matching entry: the archive is closed and the lookup
                                        // fails with null.
                                        return null
                                    }
                                    if (entry.name == packedFilePath[1]) {
                                        inputStream = zis
                                        break
                                    }
                                }
                            } else {
                                inputStream = assetManager.open(fixedPath2)
                            }
                        } else {
                            inputStream = FileInputStream(filePath)
                        }
                    } else {
                        // Without a context or a resource id there is nothing to open, so null is
                        // returned.
                        if (this@BitmapLoadTask.context != null && resourceId != -1) {
                            val resources = this@BitmapLoadTask.context.resources
                            inputStream = resources.openRawResource(resourceId)
                        }
                    }

                    return inputStream
                } catch (e: IOException) {
                    // A FileNotFoundException from either FileInputStream is an IOException, so
                    // missing files end here as null too.
                    return null
                }
            }

        @Throws(RsError::class)
        private fun decodeBitmap(inputStream: InputStream): PixelBitmap? {
            try {
                val loadedBitmap = BitmapFactory.decodeStream(inputStream)
                if (loadedBitmap == null) {
                    // The resource constructor leaves filePath null, so in that case the file
                    // check is skipped and a generic load error is reported.
                    if (filePath != null && !File(filePath).exists()) {
                        val translation = Localizer.translate("Landscape load error")
                        val debugMessage = "Bitmap file missing, myPath=" + filePath
                        throw RsError("error", translation, debugMessage)
                    }
                    // Reached for paths that exist but do not decode.
                    analyticsAssert("BitmapLoadTask.loadJava(), bitmap is null, but file exists", "myPath=" + filePath)
                    val translation = Localizer.translate("Landscape load error")
                    throw RsError("error", translation, "Bitmap is null, but file exists")
                }

                val pixelBitmap = TextureUtil.toRsBitmap(loadedBitmap, this@BitmapLoadTask.key, this@BitmapLoadTask.backgroundColor)

                loadedBitmap.recycle()

                return pixelBitmap
            } catch (e: IOException) {
                severe("bitmap not found, path: \"" + filePath + "\"")
            }
            return null
        }

        /**
         * Runs the load. Both the early exit and the normal end post onLoadFinish through
         * threadController, so the owning task's state is changed only on that thread.
         */
        override fun doRun() {
            val inputStream: InputStream? = inputStream
            if (inputStream == null) {
                severe("bitmap not found, path: \"" + filePath + "\"")
                // The owning task learns of the failure through the post, while errorFinish
                // separately ends this inner task.
                threadController.post { this@BitmapLoadTask.onLoadFinish(null, RsError("fileNotFound", "Bitmap not found")) }
                errorFinish(RsError("fileNotFound", "Bitmap not found"))
                return
            }
            var rsError: RsError? = null

            // The pixi decoder reads the whole stream into a byte array first. Resource loads
            // always use BitmapFactory, because filePath is null for them.
            if (BitmapLoadTask.usePixiDecoder && filePath != null) {
                try {
                    decodedBitmap = BitmapDecoder.decode(inputStream.readBytes())
                } catch (e3: OutOfMemoryError) {
                    ErrorReporter.put("path", filePath)
                    ErrorReporter.put("e", e3.message)
                    ErrorReporter.logException(OutOfMemoryError("Bitmap load"))
                    rsError = RsError("outOfMemory", "Out of memory bitmap load")
                    rsError.details = e3.message
                    val props = HashMap<String, String>()
                    props["path"] = filePath
                    Analytics.logEvent("bitmap_load_error_oom", props)
                } catch (e: Exception) {
                    if (AdsState.bannerShown) {
                        // logLoadError is posted to the thread controller instead of running here.
                        Clock.threadController().post { logLoadError(this, e) }
                    }
                    rsError = RsError("error", "Bitmap load error")
                    rsError.details = e.message
                    ErrorReporter.put("path", filePath)
                    ErrorReporter.logException(IllegalStateException("Bitmap load error"))
                    val props2 = HashMap<String, String>()
                    props2["path"] = filePath
                    Analytics.logEvent("bitmap_load_error", props2)
                }
            } else {
                try {
                    decodedBitmap = decodeBitmap(inputStream)
                    // decodeBitmap returns null only after it has already logged an IOException.
                    if (decodedBitmap == null) {
                        rsError = RsError("error", "Unknown error")
                    }
                } catch (e2: OutOfMemoryError) {
                    val message = "\n" +
                            "     myPath=" + filePath + ", e...\n" +
                            "     " + formatStackTrace(e2) + "\n" +
                            "     "
                    // trimIndent drops the blank first and last lines and the shared five-space
                    // indent.
                    analyticsAssert("BitmapLoadTask.OutOfMemory", message.trimIndent())
                    rsError = RsError("outOfMemory", "Out of memory")

                } catch (e: RsError) {
                    // RsErrors thrown by decodeBitmap for undecodable images keep their translated
                    // message.
                    rsError = e
                } catch (e2: Error) {
                    rsError = RsError("error",
                        Localizer.translate("Error"),
                        e2.message
                    )
                }
            }

            try {
                // Closing a ZipInputStream also closes the archive stream beneath it; close
                // failures are ignored because decoding is already over.
                inputStream.close()
            } catch (e: IOException) {
            }

            var colors: WallpaperColors? = null
            // Colors are computed only after a successful decode and on API 27 (O_MR1) or later;
            // the PixelBitmap is turned back into an Android bitmap for this, and that bitmap is
            // recycled right after.
            if (rsError == null && this@BitmapLoadTask.wallpaperColorsEnabled) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                    val t = Clock.now()
                    val bitmap = BitmapHelper.toAndroidBitmap(
                        decodedBitmap ?: error("Required value was null.")
                    ) ?: error("Required value was null.")
                    colors = WallpaperColors.fromBitmap(bitmap)
                    bitmap.recycle()
                    logInfo("wallpaperColors extracted ms=" + (Clock.now() - t) + ", thread=" + java.lang.Thread.currentThread())
                }
            }

            // Deliver the result through the task's thread controller
            val finalColors: WallpaperColors? = colors
            // Snapshot of the outcome for the posted block.
            val finalError: RsError? = rsError
            val finalDecodeTask = this
            threadController.post {
                // wallpaperColors is assigned before onLoadFinish so that it is already set when
                // done() completes the task.
                if (this@BitmapLoadTask.wallpaperColorsEnabled) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                        this@BitmapLoadTask.wallpaperColors = finalColors
                    }
                }

                // All done, deliver the result
                this@BitmapLoadTask.onLoadFinish(finalDecodeTask.decodedBitmap, finalError)
            }
        }

        /**
         * Records the path, stack trace and exception text with ErrorReporter. If the banner flag
         * is still set when the posted block runs, the exception is rethrown on the thread that
         * runs it.
         */
        private fun logLoadError(task: BitmapDecodeTask, e: Exception) {
            ErrorReporter.put("path", task.filePath)
            ErrorReporter.put("e", formatStackTrace(e))
            ErrorReporter.put("e2", e.toString())
            ErrorReporter.logException(e)
            if (AdsState.bannerShown) {
                throw e
            }
        }
    }

    companion object {
        /**
         * Default true. Switches path loads between BitmapDecoder and BitmapFactory; each doRun
         * reads it, so a change affects loads that run afterwards.
         */
        @JvmField
        var usePixiDecoder: Boolean = true
    }
}

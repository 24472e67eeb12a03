/*
 * Captures the GL stage into a bitmap, writes it as a JPEG and finishes through UrlTask's done or
 * errorFinish. doStart posts the capture to the host's GL thread, and captureAndSave hands the
 * bitmap to Clock's thread controller for the file work. Capture and disk writing therefore happen
 * in separate posted steps. isCancelled is checked before and after capture and again before
 * saving. After setForSharing(true), the written file's URI becomes the task's url before done()
 * runs.
 */
package app.navigation

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import app.bitmap2.ScreenCapture
import app.task2.AppWindow
import app.task2.UrlTask
import app.util.AdsState
import app.util.AppContextHolder
import app.util.Clock
import i18n.Localizer
import rs.core.RsError
import rs.core.p
import rs.core.severe
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class BitmapExportTask(
    private val host: AppWindow,
    private val path: String,
    private var mode: Int,
    private var beforeCapture: (() -> Unit)?
) : UrlTask() {
    /**
     * Set by a share: the written file then gets a shareable URI as the task's url.
     */
    private var isUrlRequested = false

    fun setForSharing(forSharing: Boolean) {
        isUrlRequested = forSharing
    }

    private fun captureAndSave() {
        if (isCancelled) return
        // Runs on the GL thread that doStart posted to.
        val bitmap = captureBitmap()
        Clock.threadController().post {
            saveCaptured(bitmap)
        }
    }

    private fun saveCaptured(bitmap: Bitmap?) {
        if (isCancelled) return
        // captureBitmap returns null only after seeing isCancelled, and the check above catches
        // that case first.
        saveToFileAndShare(bitmap!!)
    }

    private fun saveToFileAndShare(bitmap: Bitmap) {
        val context = AppContextHolder.getContext()
        val file = if (path.startsWith("cache://")) {
            val localPath = "/" + path.substringAfter("cache://")
            val rootDir: File? = context.externalCacheDir ?: context.cacheDir
            checkNotNull(rootDir)
            File(rootDir.toString() + localPath).also {
                if (it.exists()) {
                    it.delete()
                }
            }
        } else {
            File(path).also {
                if (it.exists()) {
                    it.delete()
                }
            }
        }
        try {
            p("exporting bitmap to ${file.absolutePath}")
            // A write failure is logged, the bitmap is recycled and the task finishes with an
            // error instead of going on to URL handling and done().
            compressToFile(bitmap, Bitmap.CompressFormat.JPEG, 100, file.absolutePath)
        } catch (error: Exception) {
            severe("file save error...\n$error")
            bitmap.recycle()
            errorFinish(
                RsError(
                    "error",
                    Localizer.translate("Error")
                )
            )
            return
        }
        // The bitmap is recycled on both outcomes, so nothing after the write may touch it.
        bitmap.recycle()
        if (isUrlRequested) {
            val f = File(file.absolutePath)
            val url =
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Uri.fromFile(f).toString()
                } else {
                    try {
                        FileProvider.getUriForFile(context, "yo.app.fileprovider", f).toString()
                    } catch (error: IllegalArgumentException) {
                        val message = "file=${f.absolutePath},exists=${f.exists()},isFile=${f.isFile}"
                        AdsState.analyticsAssertWithLabel("Unable to share screenshot", message)
                        errorFinish(
                            RsError(
                                "error",
                                Localizer.translate("Error")
                            )
                        )
                        return
                    }
                }
            setUrl(url)
        }
        done()
    }

    @Throws(IOException::class)
    private fun compressToFile(image: Bitmap, type: Bitmap.CompressFormat, quality: Int, outputFile: String) {
        val out = FileOutputStream(outputFile)
        // close() runs in finally, so a failing compress or flush still releases the file before
        // the exception reaches the caller's catch.
        try {
            image.compress(type, quality, out)
            out.flush()
        } finally {
            out.close()
        }
    }

    private fun captureBitmap(): Bitmap? {
        val beforeCapture = this.beforeCapture
        // The hook runs on the GL thread before the stage size is read.
        if (beforeCapture != null) {
            beforeCapture()
        }

        val glSurfaceView = this.host.glView
        if (isCancelled) return null

        val stage = glSurfaceView.stage
        val wholeWidth = stage.getWidth()
        val wholeHeight = stage.getHeight()
        // mode 2 captures a square as wide as the stage
        val height = if (mode == 2) wholeWidth else wholeHeight
        // A 1080 by 1920 stage yields 1080 by 1080 in mode 2 and the full 1080 by 1920 otherwise.
        val bitmap = ScreenCapture.captureRegion(0, 0, wholeWidth, height)
        if (isCancelled) {
            return null
        }
        // Marks the capture as opaque before it is compressed.
        bitmap.setHasAlpha(false)
        return bitmap
    }

    override fun doStart() {
        val glThreadController = this.host.glThreadController
        // Only the capture is posted here; saving follows from captureAndSave.
        glThreadController.post(::captureAndSave)
    }
}

/*
 * Loads a landscape's photo together with its optional depth, parallax and water-mask textures as
 * child tasks of one LoadTask, then settles or frees them when the task ends. doStart may first
 * queue a deferred download of the files when the landscape id begins with "http". It then creates
 * one Texture per needed image, attaches a loader builder to each texture, and adds each loader as
 * a "successive" child. doFinish runs after the children complete: on cancel or error it releases
 * every texture; otherwise it derives scale, copies the mask, fills in a missing water mask
 * rectangle and may push wallpaper colours to the landscape bounds. doDispose hands disposal to
 * the renderer's thread.
 */
package photo

import android.os.Build
import image.bitmap2.BitmapHelper
import image.bitmap2.PixelBitmap
import config.FeatureFlags
import rs.core.MpLogger
import rs.core.task.DeferredTask
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskResult
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureLoadTask
import app.util.Clock

/**
 * The view must already hold a landscape: init throws otherwise, and doStart checks again. The
 * public textures are set in doStart and are meant to be read once the task has finished.
 */
class PhotoLoadTask(private val landscapeView: PhotoLandscapeView) : LoadTask() {
    /**
     * Set in doStart; doFinish throws if it is still null, so doFinish must never run before
     * doStart.
     */
    private var textureTask: PhotoTextureLoadTask? = null
    /**
     * Kept only so doFinish can see whether the parallax load failed.
     */
    private var parallaxTask: TextureLoadTask? = null
    var photoTexture: Texture? = null
        private set
    var maskBitmap: PixelBitmap? = null
        private set
    var depthTexture: Texture? = null
        public get
        private set
    var parallaxTexture: Texture? = null
        private set
    var waterTexture: Texture? = null
        private set
    /**
     * doStart copies this into the photo texture task, so set it before start; onPhotoReady and
     * doFinish read it when they run.
     */
    var saveEnabled: Boolean = false

    init {
        if (landscapeView.landscape == null) throw IllegalStateException("view.landscape is null unexpectedly")
        setName("PhotoLoadTask(), landscape.id=" + landscapeView.viewInfo.landscapeInfo.id)
    }

    // 1 / photoTexture.getResolution(), computed when the task finishes
    var scale: Float = 1f
        private set

    /**
     * Passed to the photo loader as its mask-params callback, which gets the decoded photo.
     * Colours are extracted into the texture only on Android at API level O_MR1 (27) or later, and
     * only with saving enabled.
     */
    private fun onPhotoReady(texture: Texture, photo: PixelBitmap) {
        val platform = FeatureFlags
        if (!(platform.isAndroid() && this.saveEnabled && platform.sdkInt() >= Build.VERSION_CODES.O_MR1)) return
        BitmapHelper.extractWallpaperColorsToTexture(photo, texture)
    }

    /**
     * Runs on the renderer thread, posted by doDispose. If the photo texture is already disposed,
     * the other three textures are skipped as well.
     */
    private fun releaseTextures(texture: Texture) {
        if (texture.isDisposed) return
        texture.dispose()
        this.depthTexture?.dispose()
        this.parallaxTexture?.dispose()
        this.waterTexture?.dispose()
    }

    /**
     * Returns the bounding box of the nonzero bytes in a one-byte-per-pixel mask, normalised by
     * (size - 1). With a 5x5 mask whose nonzero pixels sit in column 2, rows 1 to 3, t = 1/4, b =
     * 3/4, l = r = 2/4, giving Rectangle(0.5, 0.25, 0, 0.5). An all-zero mask keeps the defaults,
     * the full rectangle (0, 0, 1, 1).
     */
    fun computeMaskRect(mask: PixelBitmap): Rectangle {
        var t = 0f
        var l = 0f
        var r = 1f
        var b = 1f

        // top
        var isFound = false
        val data = mask.data ?: error("Required value was null.")
        for (y in 0 until mask.height) {
            for (x in 0 until mask.width) {
                val v = data[mask.width*y + x]
                if (v != 0.toByte()) {
                    t = y.toFloat() / (mask.height - 1)
                    isFound = true
                    break
                }
            }
            if (isFound) break
        }
        // bottom
        isFound = false
        // The scan runs upward so that the first hit is the lowest nonzero row.
        for (y in mask.height - 1 downTo 0) {
            for (x in 0 until mask.width) {
                val v = data[mask.width*y + x]
                if (v != 0.toByte()) {
                    b = y.toFloat() / (mask.height - 1)
                    isFound = true
                    break
                }
            }
            if (isFound) break
        }
        // left
        isFound = false
        // Left and right edges scan column by column, checking every row of a column before moving
        // to the next column.
        for (x in 0 until mask.width) {
            for (y in 0 until mask.height) {
                val v = data[mask.width*y + x]
                if (v != 0.toByte()) {
                    l = x.toFloat() / (mask.width - 1)
                    isFound = true
                    break
                }
            }
            if (isFound) break
        }
        // right
        isFound = false
        for (x in mask.width - 1 downTo 0) {
            for (y in 0 until mask.height) {
                val v = data[mask.width*y + x]
                if (v != 0.toByte()) {
                    r = x.toFloat() / (mask.width - 1)
                    isFound = true
                    break
                }
            }
            if (isFound) break
        }
        return Rectangle(l, t, r - l, b - t)
    }

    override fun doFinish(result: TaskResult) {
        // This is read before super.doFinish, so a task that never started fails here.
        val taskV = this.textureTask ?: error("Required value was null.")
        super.doFinish(result)
        if (this.isCancelled || this.error != null) {
            this.photoTexture?.release()
            this.photoTexture = null
            this.depthTexture?.release()
            this.depthTexture = null
            this.parallaxTexture?.release()
            this.parallaxTexture = null
            this.waterTexture?.release()
            this.waterTexture = null
            // A running texture task is cancelled and stays referenced; only an idle one has its
            // masker released and its reference dropped.
            if (taskV.isRunning) {
                taskV.cancel()
            } else {
                taskV.photoMasker.release()
                textureTask = null
            }
            return
        }
        val p_taskV = this.parallaxTask
        if (p_taskV != null && p_taskV.error != null) {
            // The parallax map failed to load, so its texture is dropped
            this.parallaxTexture?.release()
            this.parallaxTexture = null
        }
        val textureV = this.photoTexture ?: error("Required value was null.")
        // A photo texture with resolution 2 gives scale 0.5.
        this.scale = 1.0f / textureV.resolution
        // The mask is copied out of the photo task's masker, so it stays valid after that masker
        // is released.
        this.maskBitmap = taskV.photoMasker.getMaskCopy()
        val waterTextureV = this.waterTexture
        if (waterTextureV != null) {
            val w_bitmap = waterTextureV.getBitmap()
            if (w_bitmap != null) {
                // waterTexture exists only when manifest.water was non-null in doStart, so this is
                // expected to hold.
                val water = landscapeView.viewInfo.manifest.water ?: error("Required value was null.")
                // A mask rectangle already set in the manifest is kept; it is computed only when
                // missing.
                if (water.maskRect == null) {
                    water.maskRect = computeMaskRect(w_bitmap)
                }
            }
        }
        if (this.saveEnabled) {
            // This uses the wallpaper colours that onPhotoReady extracted into the texture.
            this.landscapeView.landscape!!.getBounds().updateFromTextureExtra(textureV.getWallpaperColorsHolder())
        }
    }

    override fun doDispose() {
        // If doStart never created a photo texture, there is nothing to free.
        val textureV = this.photoTexture ?: return
        textureV.manager.renderer.threadController.post { this.releaseTextures(textureV) }
    }

    override fun doStart() {
        if (landscapeView.landscape == null) {
            val view = this.landscapeView
            error("myLandscapeView.landscape is null, v.isDisposed=" + view.disposed + ", v.isAttached=" + view.attached + ", v.name=" + view.name)
        }
        val landscapeInfo = landscapeView.viewInfo.landscapeInfo
        // Content-URI landscapes need no local path; every other landscape must have one.
        if (!landscapeInfo.isContentUri() && landscapeInfo.localPath == null) {
            val id = landscapeInfo.id
            val log = MpLogger.log
            throw RuntimeException(("\n" + "    myLandscapeInfo.localPath missing, url=" + id + ", myLandscapeInfo...\n" + "    " + landscapeInfo + ", log...\n" + "    " + log + "\n").trimIndent())
        }
        val id = landscapeInfo.id
        val viewInfo = landscapeView.viewInfo
        val manifest = viewInfo.manifest
        val depthInfo = manifest.depthInfo
        val parallaxInfo = manifest.parallaxInfo
        val waterInfo = manifest.water
        // Remote landscapes download their files in a deferred child. It is added before the
        // loader children below, and its subtask list is built only when the deferred task runs.
        if (id.startsWith("http") || id.startsWith("https")) {
            val task = DeferredTask(
                Clock.threadController,
                object : TaskBuilder {
                    override fun build(): Task2 {
                        val m_task: LoadTask = LoadTask()
                        // If this task has already finished by the time the list is built, an
                        // empty LoadTask is returned and nothing is downloaded.
                        if (!this@PhotoLoadTask.isFinished) {
                            m_task.add(landscapeView.createFileDownloadTask("photo.jpg"))
                            m_task.add(landscapeView.createFileDownloadTask("mask.png"))
                            if (depthInfo != null) {
                                m_task.add(landscapeView.createFileDownloadTask("depth_map.jpg"))
                            }
                            if (parallaxInfo != null) {
                                // The parallax and water downloads get the same true flag as their
                                // texture loaders below.
                                m_task.add(landscapeView.createFileDownloadTask("parallax_map.jpg"), true)
                            }
                            if (waterInfo != null) {
                                m_task.add(landscapeView.createFileDownloadTask("water_mask.png"), true)
                            }
                        }
                        return m_task
                    }

                }
            )
            task.setName("PhotoLoadTask.filesDownloadTask")
            this.add(task, false, "successive")
        }
        val name = landscapeInfo.manifest.name
        // Create photo texture and add loading task for it
        val fdt_texture = Texture(landscapeView.getViewport().textureManager, 2)
        val fdt_loader = PhotoTextureLoadTask.Builder(fdt_texture, viewInfo)
        // The loader calls back with the decoded photo, so colours can be extracted before the
        // texture is used.
        fdt_loader.setMaskParams { photo: PixelBitmap ->
            this.onPhotoReady(fdt_texture, photo)
        }
        fdt_loader.setInverted(true)
        fdt_loader.setSoft(true)
        fdt_texture.setLoadRequest(fdt_loader)
        val task = fdt_loader.create()
        val fdt_task = task as PhotoTextureLoadTask
        fdt_task.saveEnabled = this.saveEnabled
        // Kept so that doFinish can reach its masker, and cancel or release it.
        this.textureTask = fdt_task
        fdt_texture.name = "photo, landscape.name=" + name
        add(task, false, "successive")
        this.photoTexture = fdt_texture

        // Create depth texture and add loading task for it
        if (depthInfo != null) {
            // When the view has an id, it prefixes the file name: id "a" gives "a_depth_map.jpg".
            // PhotoTextureLoader names its photo and mask files the same way.
            val fileName = if (viewInfo.id != null) viewInfo.id + "_depth_map.jpg" else "depth_map.jpg"
            val fdt_texture2 = Texture(landscapeView.getViewport().textureManager, 2)
            val fdt_loader2 = GrayscaleTextureLoadTask.Builder(fdt_texture2, landscapeInfo, fileName)
            add(fdt_loader2.create(), false, "successive")
            fdt_texture2.setLoadRequest(fdt_loader2)
            fdt_texture2.name = "depth, landscape.name=" + name
            this.depthTexture = fdt_texture2
        }

        // Create parallax texture and loading task for it
        if (parallaxInfo != null) {
            val fileName2 = if (viewInfo.id != null) viewInfo.id + "_parallax_map.jpg" else "parallax_map.jpg"
            val fdt_texture3 = Texture(landscapeView.getViewport().textureManager, 2)
            val fdt_loader3 = GrayscaleTextureLoadTask.Builder(fdt_texture3, landscapeInfo, fileName2)
            val parallaxTask = fdt_loader3.create()
            // Stored so that doFinish can drop the texture if this child ends with an error.
            this.parallaxTask = parallaxTask
            add(parallaxTask, true, "successive")
            fdt_texture3.setLoadRequest(fdt_loader3)
            fdt_texture3.name = "parallax, landscape.name=" + name
            this.parallaxTexture = fdt_texture3
        }

        if (waterInfo != null) {
            val fileName3 = if (viewInfo.id != null) viewInfo.id + "_water_mask.png" else "water_mask.png"
            val fdt_texture4 = Texture(landscapeView.getViewport().textureManager, 2)
            val fdt_loader4 = GrayscaleTextureLoadTask.Builder(fdt_texture4, landscapeInfo, fileName3)
            // Only the water mask sets an explicit sample size; the depth and parallax loaders
            // keep the builder's default.
            fdt_loader4.setSampleSize(1)
            add(fdt_loader4.create(), true, "successive")
            fdt_texture4.setLoadRequest(fdt_loader4)
            fdt_texture4.name = "water mask, landscape.name=" + name
            this.waterTexture = fdt_texture4
        }
    }
}

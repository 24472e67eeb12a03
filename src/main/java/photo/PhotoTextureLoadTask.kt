/*
 * Loads a landscape photo bitmap through a PhotoTextureLoader on a coroutine and installs it into
 * the given texture. The nested Builder holds mask callback, inversion and soft settings and
 * applies them to a fresh task's loader in create. Loading failures are posted to the task's
 * thread controller and finished as a localized landscape load error. On success doFinish moves
 * the loaded bitmap and sample size into the texture, and on cancellation the loader is released
 * once the task is finished.
 */
package photo

import callback.Callback1
import i18n.Localizer
import app.util.AdsState
import rs.core.RsError
import rs.core.task.TaskEvent
import image.bitmap2.PixelBitmap
import rs.lib.mp.pixi.Texture as MpTexture
import rs.lib.mp.pixi.TextureLoadTask
import yo.lib.mp.model.landscape.LandscapeViewInfo

/**
 * Wraps bitmap loading into task.
 */
class PhotoTextureLoadTask(
    texture: MpTexture,
    landscapeViewInfo: LandscapeViewInfo
) : TextureLoadTask() {
    /**
     * Wrapper to actual photo loader
     */
    val photoMasker: PhotoTextureLoader = PhotoTextureLoader(landscapeViewInfo)

    /**
     * Each create call builds a new task and loader configured with the builder's current
     * settings.
     */
    class Builder(private val texture: MpTexture, private val landscapeViewInfo: LandscapeViewInfo) : TextureLoadTask.TextureLoadRequest() {
        /**
         * See [PhotoTextureLoader.setClearBackground]
         */
        private var inverse = false
        // Passed to the loader's setCallback; null is allowed.
        private var maskParams: Callback1<PixelBitmap>? = null
        private var soft = false

        /**
         * See [PhotoTextureLoader.setCallback]
         */
        fun setMaskParams(c: Callback1<PixelBitmap>?) {
            maskParams = c
        }

        /**
         * See [PhotoTextureLoader.setClearBackground]
         */
        fun setInverted(e: Boolean) {
            inverse = e
        }

        /**
         * See [PhotoTextureLoader.setKeepMaskCopy]
         */
        fun setSoft(d: Boolean) {
            soft = d
        }

        // All three settings are applied before the task is returned and started.
        override fun create(): TextureLoadTask {
            val task = PhotoTextureLoadTask(texture, landscapeViewInfo)
            val photoMasker = task.photoMasker
            photoMasker.setCallback(maskParams)
            photoMasker.setClearBackground(inverse)
            photoMasker.setKeepMaskCopy(soft)
            return task
        }
    }

    /** Set from [PhotoLoadTask.saveEnabled]; what the texture load would do with it is shown nowhere (kept only). */
    var saveEnabled = false

    init {
        this.texture = texture
        // The task name includes the landscape id and is also given to the texture.
        name = "PhotoTextureLoadTask, url=" + landscapeViewInfo.landscapeInfo.id
        texture.name = name
        // Retries call doRetry, which reruns the same load.
        userCanRetryAfterError = true
    }

    private fun checkLoadResult() {
        // Runs inside the coroutine started by doInit or doRetry; success leaves no error.
        photoMasker.load()
        val error = photoMasker.getError()
        if (error != null) {
            reportError(error)
        }
    }

    private fun reportError(e: RsError) {
        // Posting makes the error finish happen on the controller's thread rather than the
        // coroutine's.
        threadController.post { finishWithError(e) }
    }

    private fun finishWithError(e: RsError) {
        // The loader's error must carry a non-null id; its message becomes the detail under the
        // translated title.
        AdsState.lastShownTime--
        errorFinish(RsError(checkNotNull(e.id), Localizer.translate("Landscape load error"), e.message))
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        // After cancellation nothing is copied into the texture.
        if (isCancelled) {
            AdsState.lastShownTime--
            if (isFinished) {
                photoMasker.release()
            }
            return
        }
        if (isSuccess()) {
            val texture = this.texture as MpTexture
            // A successful task requires the loader to hold a photo bitmap.
            texture.setBitmap(checkNotNull(photoMasker.getPhotoBitmap()))
            texture.sampleSize = photoMasker.getSampleSize()
        }
    }

    override fun doInit() {
        // The load tracker is started before the loading coroutine begins.
        val tracker = requireHost().getContext().getServices().getLoadTracker()
        tracker.start()
        startNewCoroutineTask { checkLoadResult() }
    }

    override fun doRetry(retry: Boolean) {
        startNewCoroutineTask { checkLoadResult() }
    }

    companion object
}

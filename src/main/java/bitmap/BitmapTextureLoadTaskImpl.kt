package bitmap

import app.bitmap2.BitmapLoadTask
import app.bitmap2.BitmapManager
import app.config.ResourceIdLocator
import app.config.UrlRequest
import resource.ResourceLocator
import image.bitmap2.PixelBitmap
import rs.core.task.Task2
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.Stage2
import rs.lib.mp.pixi.Texture

/**
 * Loads an image (asset path, url or raw resource) into a texture: the bitmap is decoded off the
 * renderer's thread, then the texture (the given one, or a new one) takes its pixels on that
 * thread. The texture keeps a request that repeats the load after the GL context was lost.
 */
class BitmapTextureLoadTaskImpl private constructor(
    private val renderer: Stage2,
    private val path: String?,
    private val locator: ResourceLocator?,
    texture: Texture?
) : MpBitmapTextureLoadTask() {
    constructor(renderer: Stage2, path: String, texture: Texture?) : this(renderer, path, null, texture)

    constructor(renderer: Stage2, locator: ResourceLocator, texture: Texture?) : this(renderer, null, locator, texture)

    init {
        this.texture = texture
        setName("BitmapTextureLoadTask, ${path ?: locator}")
    }

    override fun doInit() {
        val load = when {
            // each load is first requested from the bitmap manager, which BitmapLoadTask's start expects
            path != null -> BitmapLoadTask(null, path).also { BitmapManager.requestBitmapByPath(path) }
            locator is UrlRequest -> BitmapLoadTask(null, locator.url).also { BitmapManager.requestBitmapByPath(locator.url) }
            locator is ResourceIdLocator -> BitmapLoadTask(locator.context, locator.resourceId).also { BitmapManager.requestBitmapByResource(locator.resourceId) }
            else -> error("unexpected locator $locator")
        }
        var pixels: PixelBitmap? = null
        // The bitmap task lets go of its bitmap once finished, so it is taken as it finishes.
        load.onFinishSignal.add { _ -> pixels = load.bitmap }
        val glTask = object : Task2() {
            override fun doStart() {
                renderer.threadController.post {
                    val bitmap = pixels
                    if (bitmap != null && !isCancelled) {
                        val out = texture ?: Texture(textureManager ?: renderer.textureManager)
                        out.setBitmap(bitmap)
                        out.setLoadRequest(object : TextureLoadRequest() {
                            override fun create() = if (path != null) BitmapTextureLoadTaskImpl(renderer, path, out)
                            else BitmapTextureLoadTaskImpl(renderer, checkNotNull(locator), out)
                        })
                        texture = out
                        this@BitmapTextureLoadTaskImpl.bitmap = out
                    }
                    done()
                }
            }
        }
        add(load)
        add(glTask, false, Task2.SUCCESSIVE)
    }
}

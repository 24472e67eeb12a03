/*
 * Loads a texture atlas as two child tasks under mainTask: a bitmap texture and its binary frame
 * structure. They come either from a path, with .png and .bin appended, or from a pair of resource
 * locators. When mainTask finishes without error or cancel, a glTask is added and the atlas is
 * built on the renderer thread, which completes that glTask. Settings such as variantIndex, scale
 * and wrapMode must be set before doInit, because doInit copies them into the child tasks.
 */
package rs.lib.mp.pixi

import fb.FbArmature2
import app.util.BuildConfig
import fb.FbLoader
import fb.MpFbTextureAtlas
import resource.ResourceLocator
import app.config.UrlRequest
import rs.core.p
import rs.core.task.LoadTask
import rs.core.task.SimpleTask
import rs.core.task.Task2
import rs.core.task.TaskResult
import texture.TextureHandle

open class TextureAtlasLoadTask : LoadTask {
    private var path: String? = null
    private var extension = "png"
    private var pngLocator: ResourceLocator? = null
    private var binLocator: ResourceLocator? = null

    private lateinit var renderer: Stage2

    private var texture: Texture? = null

    private var textureOptions: TextureHandle? = null
    private var textureQuality = 1

    /**
     * Indexes BuildConfig.getDpiDirs(); -1 leaves the path unchanged.
     */
    var variantIndex = -1

    /** The variant (dpi scale) index under the name the horses set it; -1: the default. */
    var targetScaleIndex by ::variantIndex

    var scale = 1f

    /**
     * Passed to the texture task as is; UiAtlasLoadTask sets 1024 or 2048.
     */
    var wrapMode = -1

    private var atlas: TextureAtlas? = null

    private var useDefaultFilter = false

    private var resolvedPath: String? = null

    private lateinit var binLoadTask: FbArmature2
    private lateinit var textureTask: TextureLoadTask

    private lateinit var mainTask: LoadTask

    private val finishListener = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskResult) {
            // On cancel or error this only logs, and no glTask is added.
            if (mainTask.isCancelled) return
            if (mainTask.error != null) {
                p("TextureAtlasLoadTask error=" + mainTask.error + ", path=" + path)
                return
            }
            val glTask = SimpleTask()
            glTask.name = "TextureAtlasLoadTask, glTask"
            this@TextureAtlasLoadTask.add(glTask)
            // The atlas is built on the renderer thread
            renderer.threadController.post(
                {
                    // The task may be cancelled or disposed between posting and running, so both
                    // are checked before binLoadTask is read.
                    if (isCancelled) return@post
                    if (isDisposed) return@post

                    val structure = binLoadTask.content as MpFbTextureAtlas
                    atlas = createAtlasFromStructure(structure)
                    glTask.done()
                })
        }

    }

    /**
     * Stamps the variant index, scale and path onto the loaded texture before wrapping it; the
     * bundle index is 0 when no texture handle is set.
     */
    private fun createAtlasFromStructure(structure: MpFbTextureAtlas): TextureAtlas {
        val t = textureTask.texture
        t.setVariantIndex(variantIndex)
        t.scale = scale
        t.setPath(path)
        return createAtlas(t, structure, textureOptions?.index ?: 0)
    }

    /**
     * Subclasses override this to return a specialised atlas.
     */
    protected open fun createAtlas(texture: Texture, structure: MpFbTextureAtlas, tpBundle: Int): TextureAtlas {
        return TextureAtlas(texture, structure, tpBundle)
    }

    constructor(renderer: Stage2, path: String, textureQuality: Int) : super() {
        this.renderer = renderer
        name = "TextureAtlasLoadTask, path=" + path
        this.textureQuality = textureQuality
        setPath(path)
    }

    /**
     * Leaves path null, so doInit takes the locator branch and names the task there.
     */
    constructor(renderer: Stage2, pngResourceLocator: ResourceLocator, binResourceLocator: ResourceLocator, textureQuality: Int) : super() {
        this.renderer = renderer
        this.pngLocator = pngResourceLocator
        this.binLocator = binResourceLocator
        this.textureQuality = textureQuality
    }

    fun setPath(path: String) {
        this.path = path
        name = "TextureAtlasLoadTask, path=$path"
    }

    fun setPremultiplied(value: Boolean) {
        useDefaultFilter = value
    }

    override fun doDispose() {
        // On success the atlas holds the texture and releases it.
        if (isSuccess()) {
            atlas?.disposeTexture()
        }
        if (::textureTask.isInitialized && !textureTask.isFinished) {
            textureTask.cancel()
        }
        // Disposed only when the atlas has not already released it, since it is the same texture the atlas wraps.
        if (::textureTask.isInitialized && !isSuccess()) textureTask.texture.dispose()
        if (::binLoadTask.isInitialized && !binLoadTask.isFinished) {
            binLoadTask.cancel()
        }
    }

    override fun doFinish(e: TaskResult) {
        super.doFinish(e)
        if (BuildConfig.DEBUG) {
            p("TextureAtlasLoadTask.doFinish(), path=" + this.path + ", name=" + this.name)
        }
    }

    override fun doInit() {
        var path: String? = path
        var pngLocator: ResourceLocator? = this.pngLocator
        resolvedPath = null
        // With neither a path nor a locator, no child task is added and mainTask stays
        // uninitialized.
        if (path == null && pngLocator == null) {
            return
        }

        if (renderer.disposed) {
            cancel()
            return
        }

        mainTask = LoadTask()
        mainTask.name = "TextureAtlasLoadTask.mainTask"

        // Insert the variant folder after the first path segment
        if (variantIndex != -1) {
            // A variant index on a locator-built task, whose path is null, makes this throw.
            path = checkNotNull(path)
            var prefix: String? = null
            // For example, "ui/icons" with dpi folder "d" becomes "ui/d/icons", and a path with no
            // slash just gets the folder in front.
            var index = path.indexOf("/")
            if (index != -1) {
                prefix = path.substring(0, index)
                path = path.substring(index + 1)
            }
            path = BuildConfig.getDpiDirs()[variantIndex] + "/" + path
            if (prefix != null) path = prefix + "/" + path
        }

        if (path != null) {
            // extension is never reassigned, so resolvedPath is the path plus .png and the texture
            // task is always created.
            if ("png" == extension) {
                resolvedPath = path + ".png"
            }
            val i = resolvedPath
            if (i != null) {
                val textureTask = BitmapTextureLoadTaskFactory.createFromLocator(renderer, UrlRequest(i))
                textureTask.setTextureQuality(textureQuality)
                textureTask.setWrapMode(wrapMode)
                textureTask.setBitmap(texture)
                textureTask.setTextureHandle(textureOptions)
                this.textureTask = textureTask
                mainTask.add(textureTask)
            }
            var binLoadTask = FbLoader.load(UrlRequest("$path.bin"), "FbTextureAtlas")
            mainTask.add(binLoadTask)
            this.binLoadTask = binLoadTask
        } else if (pngLocator != null) {
            this.name = "TextureAtlasLoadTask, pngResourceId=" + pngLocator
            val textureTask = BitmapTextureLoadTaskFactory.createFromLocator(renderer, pngLocator)
            textureTask.setTextureQuality(textureQuality)
            textureTask.setWrapMode(wrapMode)
            textureTask.setBitmap(texture)
            textureTask.setTextureHandle(textureOptions)
            // Only the locator branch passes the premultiplied setting to the texture task.
            textureTask.setUseDefaultFilter(useDefaultFilter)
            this.textureTask = textureTask
            mainTask.add(textureTask)

            var binLoadTask = FbLoader.load(checkNotNull(binLocator), "FbTextureAtlas")
            mainTask.add(binLoadTask)
            this.binLoadTask = binLoadTask
        }
        mainTask.onFinishCallback = finishListener
        add(mainTask)
    }

    interface LoadCallback {
        fun onLoaded(atlas: TextureAtlas?)
    }

    /**
     * Runs the callback synchronously. On success it gets the built atlas. Otherwise, if both
     * child loads succeeded, the atlas is built on the caller's thread, binLoadTask is removed and
     * the atlas is delivered. Any other state delivers null.
     */
    private fun deliverResult(callback: LoadCallback) {
        if (isSuccess()) {
            callback.onLoaded(atlas)
            return
        }
        if (!::binLoadTask.isInitialized || !binLoadTask.isSuccess()) {
            callback.onLoaded(null)
            return
        }
        if (!textureTask.isSuccess()) {
            callback.onLoaded(null)
            return
        }
        val structure = binLoadTask.content as MpFbTextureAtlas
        atlas = createAtlasFromStructure(structure)
        remove(binLoadTask)
        callback.onLoaded(atlas)
    }

    fun getAtlas(): TextureAtlas? {
        return atlas
    }

    fun getAtlasAsync(callback: LoadCallback) {
        deliverResult(callback)
    }

    fun requestAtlas(callback: LoadCallback) = getAtlasAsync(callback)

    /**
     * Throws until the atlas has been built.
     */
    fun requireAtlas(): TextureAtlas = checkNotNull(atlas)

    fun getPath(): String? {
        return path
    }
}

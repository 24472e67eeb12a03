/*
 * Loads "<path>.png" as a texture and "<path>.bin" as a node tree through two child tasks, then
 * joins them into a SpriteTree. On failure, any texture that was already loaded is disposed rather
 * than left behind.
 */
package rs.lib.mp.pixi

import fb.FbArmature2
import fb.FbChildData
import fb.FbLoader
import app.config.UrlRequest
import rs.core.task.TaskResult

class SpriteTreeDiskLoadTask(
    renderer: Stage2,
    private val path: String,
    private val textureOption: Int
) : StageLoadTask(renderer) {
    constructor(stage: Stage, path: String, textureOption: Int) : this(stage.renderer, path, textureOption)

    private lateinit var textureTask: TextureLoadTask
    private lateinit var dobTreeTask: FbArmature2
    private var dobTree: FbChildData? = null

    override fun doFinish(result: TaskResult) {
        super.doFinish(result)
        if (!isStarted) return
        if (isSuccess()) {
            // The cast throws ClassCastException if the loaded object is not an FbChildData.
            val dobTree = dobTreeTask.displayObject() as FbChildData
            this.dobTree = dobTree
            val texture = textureTask.requireTexture()
            texture.setPath(path)
            spriteTree = SpriteTree(texture, dobTree)
        } else {
            // textureTask is set only after doInit gets past the disposed-renderer check, so this
            // guard avoids reading an uninitialized property.
            if (this::textureTask.isInitialized) {
                textureTask.texture?.dispose()
            }
            return
        }
    }

    override fun doInit() {
        // A disposed renderer cancels the load before any child task is added.
        if (renderer.disposed) {
            cancel()
            return
        }
        val textureUrl: String = path + ".png"
        val texTask = BitmapTextureLoadTaskFactory.createFromUrl(renderer, UrlRequest(textureUrl))
        texTask.setTextureQuality(textureOption)
        texTask.setTextureManager(textureManager)
        add(texTask)
        textureTask = texTask
        val dobTreeUrl: String = path + ".bin"
        val dobTask = FbLoader.load(UrlRequest(dobTreeUrl), "FbDisplayObject")
        add(dobTask)
        dobTreeTask = dobTask
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }

    init {
        setName("SpriteTreeDiskLoadTask(), path=" + path)
    }
}

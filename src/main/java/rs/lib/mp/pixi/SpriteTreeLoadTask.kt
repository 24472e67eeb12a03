package rs.lib.mp.pixi

import rs.core.task.LoadTask

typealias StageLoadTask = SpriteTreeLoadTask
typealias SpriteTreeTask = SpriteTreeLoadTask

/** A task that loads a sprite tree (an atlas texture and its display tree) for a renderer. */
abstract class SpriteTreeLoadTask(val renderer: Stage2) : LoadTask() {
    val textureManager: MpTextureManager get() = renderer.textureManager

    var spriteTree: SpriteTree? = null

    val tree: SpriteTree get() = checkNotNull(spriteTree)

    /** Whether the tree is the landscape's preloaded content (SpriteTreeSeasonBook): kept only. */
    private var preloaded = false

    fun setPreloaded(value: Boolean) {
        preloaded = value
    }
}

package landscape

import app.landscape4.BaseScreen
import rs.core.task.Task2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask

/**
 * A landscape's own art (a built-in landscape's content: its houses, buildings and fences): the
 * sprite tree at [treePath] (treePath.png and .bin), whose symbol [symbol] is the part's clip. The
 * landscape's parts are its children and find their clips in it by name.
 */
class LandscapeContentPart(private val treePath: String, private val symbol: String) : BaseScreen(symbol) {
    private var spriteTree: SpriteTree? = null

    override fun createPreloadTask(): Task2 = SpriteTreeDiskLoadTask(getViewport(), treePath, 4)

    override fun onPreloadTask(preloadTask: Task2) {
        if (preloadTask.isSuccess()) spriteTree = (preloadTask as SpriteTreeDiskLoadTask).spriteTree
    }

    override fun createDob(): DisplayObject = spriteTree?.getDisplayObject(symbol) ?: super.createDob()

    override fun onDispose() {
        spriteTree?.dispose()
        spriteTree = null
    }
}

/*
 * Shows a sprite tree loaded from disk inside a screen part, only while the subclass's
 * shouldLoadSpriteTree allows it. Preloading is off, so the disk load starts the first time
 * updateSpriteTree finds the tree wanted; the load's finish callback attaches the tree, and later
 * updates attach it straight from the finished task. partAttached holds the last wanted state, so
 * only a change is acted on. Detaching the part, or no longer wanting the tree, calls the subclass
 * hook and removes the view.
 */
package app.landscape4

import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask

abstract class LandscapeSpriteTreePart(private val filePath: String, name: String?, tag: String? = null) :
    BaseScreen(name, tag) {
    private var partAttached = false
    @JvmField
    protected var spriteTree: DisplayObjectContainer? = null
    @JvmField
    var treeScale = 1f

    init {
        setPreloadDisabled(true)
    }

    protected abstract fun onSpriteTreeAttached()

    protected abstract fun onSpriteTreeDetached()

    protected abstract fun createSpriteView(tree: SpriteTree): DisplayObjectContainer

    protected abstract fun shouldLoadSpriteTree(): Boolean

    private fun attachSpriteTree() {
        // Both checks throw IllegalArgumentException: attaching twice without a detach fails, and
        // so does attaching an unwanted tree.
        require(spriteTree == null)
        require(shouldLoadSpriteTree())
        val spriteTree = createSpriteView(requireLoadedTree())
        this.spriteTree = spriteTree

        getContainer().addChild(spriteTree)
        onSpriteTreeAttached()
    }

    private fun detachSpriteTree() {
        val spriteTree = spriteTree ?: return
        onSpriteTreeDetached()
        val parent = spriteTree.parent ?: error("Required value was null.")
        parent.removeChild(spriteTree)
        this.spriteTree = null
    }

    private val loadListener = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskResult) {
            val spriteLoader = event.task

            // The part may have been detached, or may have stopped wanting the tree, while the
            // load ran; in either case nothing is attached.
            if (!spriteLoader.isCancelled && spriteLoader.error == null && this@LandscapeSpriteTreePart.attached && shouldLoadSpriteTree()) {
                attachSpriteTree()
            }
        }
    }

    override fun createPreloadTask(): Task2? {
        val e = SpriteTreeDiskLoadTask(getViewport(), filePath, 4)
        e.onFinishCallback = loadListener
        return e
    }

    override fun onDetached() {
        if (partAttached) {
            partAttached = false
            detachSpriteTree()
        }
    }

    protected fun getSpriteTree(): SpriteTree? {
        // The cast throws unless the preload task is a SpriteTreeLoadTask.
        return (getPreloadTask() as SpriteTreeLoadTask).tree
    }

    private fun requireLoadedTree(): SpriteTree {
        return getSpriteTree() ?: throw IllegalStateException("Required value was null.")
    }

    /**
     * There are three cases. An unstarted load is started, and its callback attaches the tree
     * later. A running load is left to its callback. A finished load without error attaches at
     * once, while a failed one attaches nothing.
     */
    private fun startSpriteLoad() {
        val loader = requirePreloadTask()
        if (!loader.isStarted) {
            loader.start()
            return
        }
        if (loader.isRunning)
            return
        val error = loader.error
        if (error != null)
            return
        attachSpriteTree()
    }

    protected fun updateSpriteTree() {
        val attach = shouldLoadSpriteTree()

        if (partAttached == attach) return
        partAttached = attach
        if (!attach) {
            detachSpriteTree()
            return
        }

        startSpriteLoad()
    }

    override fun onAttach() {
        updateSpriteTree()
    }
}

package landscape

import app.landscape4.BaseScreen
import app.landscape4.LandscapeView
import app.landscape4.LandscapeView2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.core.log

/**
 * The top part of a landscape's part tree. It has no parent and no display object of its own:
 * its container is the landscape itself, so its children find and add their display objects there.
 */
class RootPart(landscape: LandscapeView2) : BaseScreen(landscape, null) {
    init {
        container = landscape
    }

    override fun findChild(path: String): DisplayObject? = DisplayUtil.findByPath(getContainer(), path)

    /** The landscape's view, that the parts under the root (the ocean's life) work in. */
    override fun getView(): LandscapeView? = landscape.findView()

    /**
     * Marks the root started and attached, then attaches the visible children into the landscape.
     */
    override fun attach() {
        if (attached) return
        started = true
        attached = true
        attachChildren()
        onAfterAttachTree()
    }

    /** An action that the landscape itself did not take; no part takes actions, so it is logged. */
    fun applyAction(action: String?) {
        log("RootPart.applyAction(), no part takes action=" + action)
    }
}

package bitmap

import render.RenderContext
import rs.lib.mp.pixi.Stage2
import rs.lib.mp.pixi.UiAtlas

/** The render context of a stage whose UI comes from a bitmap atlas. */
class BitmapRenderContext(val renderer: Stage2) : RenderContext {
    var root: UiAtlas? = null
        private set

    override fun attachRoot(root: UiAtlas) {
        this.root = root
    }

    override fun dispose() {
        root = null
    }
}

package render

import rs.lib.mp.pixi.UiAtlas

/** What a stage draws with besides the GL renderer: the UI atlas it gets once loaded. */
interface RenderContext {
    fun attachRoot(root: UiAtlas)

    fun dispose()
}

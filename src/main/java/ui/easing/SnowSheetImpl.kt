package ui.easing

import rs.lib.mp.pixi.Texture

/**
 * Stand-in for the GL renderer of the falling snow (its shader is not part of the project): it
 * keeps the sheet's settings and draws nothing.
 */
class SnowSheetImpl(texture: Texture) : SnowSheet(texture) {
    override fun doInit() {
    }

    override fun doRender(matrix: FloatArray) {
    }

    override fun redraw() {
    }
}

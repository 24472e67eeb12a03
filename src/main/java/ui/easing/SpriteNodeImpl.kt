package ui.easing

import rs.lib.mp.pixi.Texture

/** Stand-in for the GL renderer of a [SpriteNode] (its shader is not part of the project): draws nothing. */
class SpriteNodeImpl(val texture: Texture) : SpriteNode() {
    override fun doInit() {
    }

    override fun doRender(matrix: FloatArray) {
    }
}

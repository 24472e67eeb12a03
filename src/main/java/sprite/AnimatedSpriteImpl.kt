package sprite

import rs.lib.mp.pixi.Texture

/** Stand-in for the GL renderer of an [AnimatedSprite] (its shader is not part of the project): draws nothing. */
class AnimatedSpriteImpl(val texture: Texture) : AnimatedSprite() {
    override fun doInit() {
    }

    override fun doRender(matrix: FloatArray) {
    }
}

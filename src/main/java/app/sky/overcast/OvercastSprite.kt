package app.sky.overcast

import rs.lib.mp.pixi.Texture

/**
 * Stand-in for the GL renderer of the overcast clouds from [texture] (its shader is not part of
 * the project): it keeps the settings of [OvercastDisplay] and draws nothing.
 */
class OvercastSprite(val texture: Texture) : OvercastDisplay() {
    override fun doInit() {
    }

    override fun doRender(matrix: FloatArray) {
    }

    override fun applyGradient() {
    }
}

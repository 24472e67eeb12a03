package app.physics

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.pixi.TextureSprite

/**
 * A flag of [texture] (LocationFlag's country flag), drawn [setSize] big at the landscape's
 * scale. Its cloth waves through the native library's flag simulation, which is not in the
 * build, so the flag hangs flat (README).
 */
class FlagSprite(texture: Texture) : TextureSprite(TextureRegion(texture, Rectangle(0f, 0f, texture.width, texture.height))) {
    fun setSize(width: Int, height: Int) {
        setSize(width.toFloat(), height.toFloat())
    }
}

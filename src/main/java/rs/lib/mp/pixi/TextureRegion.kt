package rs.lib.mp.pixi

import app.geometry.Vec2

/** A region of a texture, under the name the sky's planes cast their atlas regions to. */
typealias SubTexture = TextureRegion

class TextureRegion(val texture: Texture, val frame: Rectangle) {
    /**
     * The frame covers the whole texture, starting at 0,0.
     */
    constructor(texture: Texture) : this(texture, Rectangle()) {
        frame.width = texture.width
        frame.height = texture.height
    }

    /**
     * Maps uv in 0..1 across the frame into normalized texture coordinates; e.g. a frame at x=64
     * with width 32 on a 256-wide texture maps u=0.5 to (64+16)/256 = 0.3125.
     */
    fun  transformUv(uv: Vec2): Vec2 {
        val textureSize = Vec2(1f / texture.width, 1f / texture.height)

        return (Vec2(frame.x, frame.y) + Vec2(frame.width, frame.height).componentMultiply(uv))
            .componentMultiply(textureSize);
    }
}

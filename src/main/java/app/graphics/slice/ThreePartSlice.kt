/*
 * Cuts a texture region into three consecutive regions on the same base texture: side by side when
 * direction is "horizontal", stacked when it is "vertical". The start and end sizes are given in
 * pixels and divided by the texture resolution first. The length left over after both is stored as
 * centerSize.
 */
package app.graphics.slice

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureRegion

class ThreePartSlice(subTexture: TextureRegion, startSize: Float, endSize: Float, direction: String = "horizontal") {

    var startSize = Float.NaN
        private set
    private var endSize = Float.NaN
    var centerSize = 0f
        private set

    val direction: String
    val texture: TextureRegion
    lateinit var start: TextureRegion
    lateinit var center: TextureRegion
    lateinit var end: TextureRegion

    init {
        this.startSize = startSize
        this.endSize = endSize

        val dec = subTexture.texture.resolution
        // At resolution 2, a startSize of 40 becomes 20 in frame units.
        this.startSize /= dec
        this.endSize /= dec

        this.direction = direction
        this.texture = subTexture
        val frame = subTexture.frame
        val baseTexture = subTexture.texture

        val x = frame.x
        val y = frame.y
        val width = frame.width
        val height = frame.height

        // Any direction other than these two leaves start, center and end unassigned, so reading
        // them throws.
        if (direction == "horizontal") {
            start = TextureRegion(baseTexture, Rectangle(x, y, this.startSize, height))
            center = TextureRegion(baseTexture, Rectangle(x + this.startSize, y, this.endSize, height))
            // For a 100-wide frame with sizes 20 and 30 at resolution 1, centerSize is 50.
            centerSize = width - (this.startSize + this.endSize)
            end = TextureRegion(baseTexture, Rectangle(x + this.startSize + this.endSize, y, centerSize, height))
        } else if (direction == "vertical") {
            start = TextureRegion(baseTexture, Rectangle(x, y, width, this.startSize))
            center = TextureRegion(baseTexture, Rectangle(x, y + this.startSize, width, this.endSize))
            centerSize = height - (this.startSize + this.endSize)
            end = TextureRegion(baseTexture, Rectangle(x, y + this.startSize + this.endSize, width, height - (this.startSize + this.endSize)))
        }
    }

    companion object
}

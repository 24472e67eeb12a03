/*
 * Puts a sprite in a square control sized to the sprite's larger side and rotates the sprite about
 * its own center.
 */
package app.indicators

import app.ui.control.RsControl
import rs.lib.mp.pixi.TextureSprite
import kotlin.math.floor

class RotatingImage(private val image: TextureSprite) : RsControl() {
    init {
        val size = kotlin.math.max(image.width, image.height)
        setSize(size, size)
        // The pivot is in the sprite's unscaled coordinates, which is why it is divided by the
        // scale.
        image.pivotX = floor((image.width / 2f / image.scaleX).toDouble()).toFloat()
        image.pivotY = floor((image.height / 2f / image.scaleY).toDouble()).toFloat()
        image.x = floor((size / 2f).toDouble()).toFloat()
        image.y = floor((size / 2f).toDouble()).toFloat()
        addChild(image)
    }

    fun getImage(): TextureSprite {
        return image
    }

    fun setRotationAdjusted(value: Float) {
        // Adds half a turn (π radians), so a value of 0 shows the image rotated by 180 degrees.
        image.rotation = (value + kotlin.math.PI).toFloat()
    }
}

/*
 * Draws a single light ray as a four-cornered sprite. computeVertices turns the current angle and
 * distance into a perspective-projected end point and a top and bottom edge. updateVertices maps
 * those onto the sprite's corners, offset by rayOrigin and multiplied by scale. The geometry is
 * recomputed only from setAngle and setDistance, so a new scale or rayOrigin shows up on the next
 * call to either of those.
 */
package app.config

import rs.lib.mp.pixi.TextureSprite
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.cos

class LampRay(private val image: TextureSprite) {
    private var angle = 0f
    private var scale = 1f
    private var distance = 400f
    private var height = 70f
    private var width = 5f

    /** Where the ray starts in the sprite, before scaling. */
    var rayOriginX = 0f
    var rayOriginY = 0f

    /**
     * Builds a quad that runs horizontally from the origin to the projected x (data[0]) and
     * vertically from bottomY (data[3]) to topY (data[4]). Corners 0 and 3 stay on the origin
     * column, and corners 1 and 2 follow the projected end.
     */
    private fun updateVertices() {
        val data = computeVertices(angle, distance, width, height)
        // The sprite is hidden while the projected end is within 2 units of the origin. For
        // example, angle 0 projects to x1 = 0.
        image.isVisible = abs(data[0]) > 2
        image.setBoundsPoint(0, rayOriginX * scale + 0f, (data[3] + rayOriginY) * scale)
        image.setBoundsPoint(1, (data[0] + rayOriginX) * scale, (data[3] + rayOriginY) * scale)
        image.setBoundsPoint(2, (data[0] + rayOriginX) * scale, (data[4] + rayOriginY) * scale)
        image.setBoundsPoint(3, 0f + rayOriginX * scale, (data[4] + rayOriginY) * scale)

    }

    fun setAngle(value: Float) {
        angle = value
        updateVertices()
    }

    fun setDistance(value: Float) {
        distance = value
        updateVertices()
    }

    /**
     * Only stores the value: the corners keep their old scale until setAngle or setDistance calls
     * updateVertices.
     */
    fun setScale(value: Float) {
        scale = value
    }

    companion object {
        fun computeVertices(angle: Float, distance: Float, width: Float, height: Float): FloatArray {
            // With angle 0, rad is -90°, so x = 0 and z = -400 + 300 = -100. With angle 90, rad is
            // -180°, so x = -400, z = 300 and x1 = -400*500/800 = -250.
            val rad = ((-angle - 90) * PI / 180).toFloat().toDouble()
            val cosRot = cos(rad)
            val x = (cosRot * distance).toFloat()
            val z = (sin(rad) * distance + 100f + 200f).toFloat()

            // Perspective projection onto the screen plane with a focal length of 500
            // X
            val x1 = x * 500f / (z + 500f)
            val maxX = (width / 2f + 0f) * 500f / (0 + 500f)
            val minX = (0f - width / 2f) * 500f / (0 + 500f)
            // Y
            val topY = (height / 2f + 0f) * 500f / (z + 500f)
            val bottomY = (0f - height / 2f) * 500f / (z + 500f)
            return floatArrayOf(x1, maxX, minX, bottomY, topY)
        }
    }
}

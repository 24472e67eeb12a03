/*
 * Picks a random straight flight segment across the PlaneBox, with y made relative to box.y. In
 * 30% of cases the start lies on the top edge; otherwise it lies on the left or right side at a
 * random height. The angle, in degrees, comes from a range or a fixed value and is mirrored when
 * flying right to left. The end is clipped to where the sloped line first meets the far side or
 * the bottom.
 */
package sky.planes

import app.random.RandomSource
import app.random.RandomUtil
import app.util.FloatRange
import geometry.Segment
import kotlin.math.max
import kotlin.math.tan

class PlaneTrajectory(
    private val box: PlaneBox
) {
    /**
     * Either a FloatRange, from which a value is taken on each call, or a Float.
     */
    private var angle: Any = 5

    fun setAngle(angle: Any) {
        this.angle = angle
    }

    fun computeRect(): Segment {
        var width = box.width
        var height = this.box.height
        val angle = this.angle
        var angleForward = if (angle is FloatRange) {
            RandomUtil.lerp(angle.min, angle.max)
        } else {
            angle as Float
        }
        var edge1x: Float
        var edge1y: Float
        var edge2x: Float
        var edge2y: Float
        val random = RandomSource.Default
        if (random.nextFloat() < 0.3f) {
            edge1x = random.nextFloat() * width
            if (edge1x < width / 2f) {
                edge2x = width
            } else {
                edge2x = 0f
                // Mirrors the angle about 90 degrees, e.g. 3 becomes 177, so the line heads left.
                angleForward += 2f * (90f - angleForward)
            }
            edge1y = 0f
            edge2y = height
        } else {
            if (random.nextFloat() < 0.5f) {
                edge1x = 0f
                edge2x = width
            } else {
                angleForward += 2f * (90f - angleForward)
                edge1x = width
                edge2x = 0f
            }
            if (random.nextFloat() < 0.5f) {
                edge1y = height - (width * tan(5f * Math.PI / 180.0)).toFloat()
                edge1y = RandomUtil.lerp(0f, max(0f, edge1y))
                edge2y = height
            } else {
                // A negated angle tilts the line the other way for starts lower down.
                angleForward = -angleForward
                edge1y = (width / 2f * tan(5f * Math.PI / 180.0)).toFloat()
                edge1y = RandomUtil.lerp(edge1y, max(edge1y, height))
                edge2y = height
            }
        }
        height = edge2y
        width = edge2x

        var angle2 = tan(angleForward * Math.PI / 180.0).toFloat()
        if (angle2 != 0f) {
            // If the rise across the full width would pass the bottom, x is cut to where the line
            // meets the bottom; otherwise y ends on the far side. Example: start (0,10), width
            // 400, height 100 and tan 0.05 give a rise of 20, which is less than 90, so the end is
            // (400,30).
            if (!((width - edge1x) * angle2 < height - edge1y)) {
                width = edge1x + (height - edge1y) * (1f / angle2)
            } else {
                height = edge1y + (width - edge1x) * angle2
            }
        } else {
            height = edge1y + (width - edge1x) * angle2
        }
        return Segment(edge1x, edge1y - this.box.y, width, height - this.box.y)
    }
}

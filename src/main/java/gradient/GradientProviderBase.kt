/*
 * Blends gradient keyframes, each a list of ColorStop, stop by stop in color, ratio and alpha.
 * getPoints asks CurveInterpolator for a value. If that call reaches interpolate, the blended list
 * is returned; otherwise the single keyframe list is copied. Both paths write into the same five
 * pooled stops and one list, so each call overwrites the last result, and a result may hold at
 * most five stops.
 */
package gradient

import app.color.ColorUtil
import app.spline.CurveInterpolator
import app.spline.CurvePoint

@Suppress("UNCHECKED_CAST")
abstract class GradientProviderBase(input: Array<CurvePoint>) : CurveInterpolator(input) {
    /**
     * getPoints clears this flag before valueAt, so it can tell afterwards whether interpolate
     * ran.
     */
    private var interpolating = false
    private val pointPool = ArrayList<ColorStop>(5).apply {
        for (i in 0 until 5) {
            add(ColorStop(0, 0f))
        }
    }
    private val resultPoints = ArrayList<ColorStop>()


    /**
     * Stops are paired in order, and extra stops beyond the shorter list are dropped. Example:
     * with y1 [red@0, red@128, blue@255], y2 [green@0, yellow@255] and fraction 0.5, red@0 pairs
     * with green@0, red@128 is skipped as a repeat, and blue@255 pairs with yellow@255.
     */
    override fun interpolate(fraction: Float, y1: Any, y2: Any): Any {
        interpolating = true
        y1 as ArrayList<ColorStop>
        y2 as ArrayList<ColorStop>
        val resultPoints = resultPoints
        resultPoints.clear()
        var i = 0
        var i2 = 0
        var i3 = 0

        while (i < y1.size && i2 < y2.size) {
            val point = y1[i]
            // Skipping a stop that repeats its predecessor's color and alpha only happens when y1
            // has more stops than y2.
            if (i > 0 && y1.size > y2.size) {
                val prevPoint = y1[i - 1]
                if (hasSameColorAndAlpha(point, prevPoint)) {
                    i++
                    continue
                }
            }
            val point2 = y2[i2]

            i++
            i2++

            val out = pointPool[i3]
            out.color = ColorUtil.interpolate(point.color, point2.color, fraction)
            out.ratio = point.ratio + (point2.ratio - point.ratio) * fraction
            out.alpha = point.alpha + (point2.alpha - point.alpha) * fraction
            resultPoints.add(out)
            i3++
        }


        return resultPoints
    }

    fun getPoints(fraction: Float): Any {
        interpolating = false
        // A null value from valueAt throws IllegalStateException.
        var result = checkNotNull(super.valueAt(fraction))
        if (interpolating) return result
        result as ArrayList<ColorStop>
        val resultPoints = resultPoints
        resultPoints.clear()
        val count = result.size
        for (i in 0 until count) {
            val source = result[i]
            val out = pointPool[i]
            out.color = source.color
            out.ratio = source.ratio
            out.alpha = source.alpha
            resultPoints.add(out)
        }

        return resultPoints
    }

    private fun hasSameColorAndAlpha(p1: ColorStop, p2: ColorStop): Boolean {
        return p1.color == p2.color && p1.alpha == p2.alpha
    }

}

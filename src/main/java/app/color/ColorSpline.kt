package app.color

import app.spline.CurveInterpolator
import app.spline.CurvePoint

/**
 * Colours (0xRRGGBB in each point's y) along a line, blended between the points.
 */
open class ColorSpline(points: Array<CurvePoint>) : CurveInterpolator(points) {
    override fun interpolate(weight: Float, y1: Any, y2: Any): Any = ColorUtil.interpolate(y1 as Int, y2 as Int, weight)
}

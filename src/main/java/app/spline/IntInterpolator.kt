/*
 * Interpolates Int curve values linearly, truncating the Float blend toward zero.
 */
package app.spline

class IntInterpolator(input:Array<CurvePoint>) : CurveInterpolator(input) {

    override fun interpolate(weight:Float, y1:Any, y2:Any):Any {
        y1 as Int
        y2 as Int
        // For example, 1 to 4 at weight 0.5 gives 2.5, which truncates to 2.
        return (y1 + (y2 - y1) * weight).toInt()
    }

}

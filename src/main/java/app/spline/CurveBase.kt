package app.spline

open class CurveBase(input:Array<CurvePoint>) : CurveInterpolator(input) {

    /** The curve through [first] and the [rest] of its points, in order. */
    constructor(first: CurvePoint, vararg rest: CurvePoint) : this(arrayOf(first, *rest))

    override fun interpolate(weight:Float, y1:Any, y2:Any):Any {
        y1 as Float
        y2 as Float
        // Both ys must be Float; 2 to 6 at weight 0.25 gives 3.
        return y1 + (y2 - y1) * weight
    }

}

package app.spline

import java.util.ArrayList

abstract class CurveInterpolator(input:Array<CurvePoint>) {

    lateinit var xVector:ArrayList<Float>
        protected set
    lateinit var yVector:ArrayList<Any>
        protected set

    private var index = 0

    init {
        initPoints(input)
    }

    /** The curve's value at [x], as the sky's glow and sun read it. */
    fun evaluate(x: Float): Any = valueAt(x)

    fun getValue(x: Float): Any = valueAt(x)

    // Walks from the last used segment to the one containing x, then interpolates within it.
    fun valueAt(x:Float):Any {
        // xVector must be ascending; the search resumes from the segment found by the previous
        // call.
        var i = index
        var px = xVector[i]
        while (x < px) {
            // Below the first x, and at or above the last x, the end y is returned unchanged.
            if (i == 0) return yVector[i]
            index = --i
            px = xVector[i]
        }
        val xn = xVector.size
        while (x >= px) {
            if (i+1 == xn) return yVector[i]
            px = xVector[i+1]
            index = i++
        }
        val x1 = xVector[i-1]
        val x2 = px
        val y1 = yVector[i-1]
        val y2 = yVector[i]
        // Points (0,0),(10,20) and x=5 give weight 0.5.
        val weight = (x-x1)/(x2-x1)
        return interpolate(weight, y1, y2)
    }

    fun initPoints(input:Array<CurvePoint>) {
        xVector = arrayListOf()
        yVector = arrayListOf()
        input.forEach {
            xVector.add(it.x)
            yVector.add(it.y)
        }
        // Empty input leaves index 0, so valueAt then throws.
        index = xVector.size/2
    }

    protected abstract fun interpolate(weight:Float, y1:Any, y2:Any):Any

}

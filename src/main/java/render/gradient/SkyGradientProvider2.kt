package render.gradient

import app.spline.CurvePoint
import gradient.ColorStop

/**
 * Builds one curve point per sky gradient entry, holding the last color of that entry.
 */
internal object SkyGradientProvider2 {
    private val gradientModel: SkyGradientProvider = SkyGradientProvider()

    fun getStops(): Array<out CurvePoint> {
        val model = gradientModel
        val x = model.xVector
        val y = model.yVector
        val items = x.size
        val result = ArrayList<CurvePoint>()
        for (i in 0 until items) {
            val value = x[i]
            // Assumes every y entry is an ArrayList of ColorStop; any other type fails this cast.
            val stops = y[i] as ArrayList<ColorStop>
            // Keeps only the last stop of each entry. An empty stop list throws here.
            result.add(CurvePoint(value, stops.get(stops.size - 1).color))
        }
        return result.toTypedArray()
    }
}

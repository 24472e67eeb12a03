package balloons

import app.landscape4.BaseScreen
import app.util.FloatRange

/**
 * Stand-in (start chain: VillageLandscape): the balloons over a landscape. Their flight is shown
 * nowhere in the project, so it does nothing beyond [BaseScreen]: it keeps its layer names,
 * span, height range and highest altitude.
 */
class BalloonsPart(name: String, private val groundName: String) : BaseScreen(name) {
    private var span = Float.NaN
    var heightRange: FloatRange? = null
    private var maxAltitude = Float.NaN

    fun setMaxAltitude(value: Float) {
        maxAltitude = value
    }

    fun setSpan(value: Float) {
        span = value
    }
}

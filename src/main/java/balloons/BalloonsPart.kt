package balloons

import app.landscape4.BaseScreen

/**
 * Stand-in (start chain: VillageLandscape): the balloons over a landscape. Their flight is shown
 * nowhere in the project, so it does nothing beyond [BaseScreen]: it keeps its layer names and
 * span.
 */
class BalloonsPart(name: String, private val groundName: String) : BaseScreen(name) {
    private var span = Float.NaN

    fun setSpan(value: Float) {
        span = value
    }
}

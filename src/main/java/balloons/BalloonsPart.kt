package balloons

import app.balloon.SceneItem
import app.landscape4.BaseScreen
import app.landscape4.LandscapeView
import rs.lib.mp.pixi.Rectangle
import kotlin.random.Random
import app.util.FloatRange

/**
 * Stand-in (start chain: VillageLandscape): the balloons over a landscape. Their flight is shown
 * nowhere in the project, so it does nothing beyond [BaseScreen]: it keeps its layer names,
 * span, height range and highest altitude.
 */
class BalloonsPart(name: String, private val groundName: String) : BaseScreen(name), SceneItem {
    private var span = Float.NaN
    var heightRange: FloatRange? = null
    private var maxAltitude = Float.NaN

    fun setMaxAltitude(value: Float) {
        maxAltitude = value
    }

    fun setSpan(value: Float) {
        span = value
    }

    // The balloons' host (app.balloon.BalloonActor): nothing shows how the part makes its balloons, so it makes none (README)
    override val landscapeContext: LandscapeView
        get() = landscapeView

    /** The balloons are drawn at the view's scale, as the landscape's own art. */
    override val scale: Float
        get() = getScaleFactor()

    /** The part's span across, the view's height down. */
    override val bounds: Rectangle
        get() = Rectangle(0f, 0f, span, landscapeView.height2.toFloat())

    /** A depth from half to one and a half times the part's distance (README). */
    override fun nextTargetZ(): Float = getDistance() * (0.5f + Random.nextFloat())
}

package balloons

import app.balloon.BalloonActor
import app.balloon.BalloonSkin
import app.balloon.SceneItem
import app.landscape4.BaseScreen
import app.landscape4.LandscapeView
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Rectangle
import kotlin.random.Random
import app.util.FloatRange

/**
 * The balloons over a landscape (VillageLandscape, StationLandscape, city.scene.CityScene): the host of its balloons
 * (app.balloon.BalloonActor). Its clip sits just behind its ground's (the anchor). "fiesta" lets balloons go over the
 * landscape, each in a clip of its landscape's art decorated by [BalloonSkin]; where the code is silent it reads as the
 * README says. It keeps its highest altitude only.
 */
class BalloonsPart(name: String, groundName: String) : BaseScreen(name, groundName), SceneItem {
    private var span = Float.NaN
    var heightRange: FloatRange? = null
    private var maxAltitude = Float.NaN

    fun setMaxAltitude(value: Float) {
        maxAltitude = value
    }

    fun setSpan(value: Float) {
        span = value
    }

    override val landscapeContext: LandscapeView
        get() = landscapeView

    /** The balloons are drawn at the view's scale, as the landscape's own art. */
    override val scale: Float
        get() = getScaleFactor()

    /** The part's span across (else from its place to the view's right edge), the view's height down. */
    override val bounds: Rectangle
        get() = Rectangle(0f, 0f, if (span.isNaN()) landscapeView.width2 - getOffsetX().let { if (it.isNaN()) 0f else it * getScaleFactor() } else span, landscapeView.height2.toFloat())

    /**
     * A depth from half to one and a half times the part's own (its distance, else its parents'), else the one
     * where the view's projection shows a world unit as a screen unit; 0 with no projection (README).
     */
    override fun nextTargetZ(): Float {
        var z = computePseudoZ()
        if (z.isNaN()) z = if (landscapeView.hasTransition) landscapeView.getTransition().nearZ else 0f
        return z * (0.5f + Random.nextFloat())
    }

    /** "fiesta": [FIESTA] balloons fly off across the span, at the part's heights; they go with the wind, so none while it is unknown. */
    override fun handleCommand(command: String?): Boolean {
        if (command != "fiesta") return super.handleCommand(command)
        if (context.windSpeed().isNaN()) return true
        val b = bounds
        val heights = heightRange ?: FloatRange(b.y, landscapeView.horizonHeight.toFloat())
        val skin = BalloonSkin(context)
        for (i in 0 until FIESTA) {
            val clip = findChild(CLIP) as? DisplayObjectContainer ?: break
            skin.decorate(clip)
            val balloon = BalloonActor(this, clip)
            balloon.isFlying = true
            balloon.worldZ = nextTargetZ()
            balloon.screenX = b.x + b.width * (i + Random.nextFloat()) / FIESTA
            val y = heights.pickRandom()
            balloon.worldY = balloon.projector?.toWorldY(y, balloon.worldZ) ?: y
            getContainer().addChild(balloon)
        }
        return true
    }

    companion object {
        /** The balloons a fiesta lets go: the skin shows its sign on one in five. */
        private const val FIESTA = 5

        /** The balloon's clip, a symbol of the landscape's art. */
        private const val CLIP = "BalloonSymbol"
    }
}

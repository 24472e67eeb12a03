package skin

import app.geometry.Vec2
import rs.lib.mp.pixi.SizableContainer
import sky2.ClassicSky
import kotlin.math.max

/**
 * The sky of a landscape view, in sky units: screen pixels divided by [pixelRatio], the skin
 * scale. LandscapeView sizes it to the screen width and the height down to the horizon, and may
 * mask it further down (an auto-masked photo shows sky behind its masked parts). It holds the
 * view's sky ([sky]: its colour, sun, moon, clouds, overcast, planes and lightning), which the
 * view's sky part gives it once the sky's art has loaded, laid over its area.
 */
open class Skin : SizableContainer() {
    var sky: ClassicSky? = null
        private set

    /** How far down the sky is drawn; below [height] it is the horizon that ends it. */
    var maskHeight = 0f
        private set

    private var minSide = 0f

    /** Screen pixels per sky unit. */
    val pixelRatio: Float
        get() = scale

    fun setSky(value: ClassicSky) {
        sky = value
        addChild(value)
        value.skyModel.setDisplayScale(pixelRatio)
        layout()
    }

    fun setSkinScale(value: Float) {
        scale = value
        sky?.skyModel?.setDisplayScale(value)
    }

    fun setMaskHeight(value: Float) {
        maskHeight = value
    }

    /** The screen's short side, in sky units. */
    fun setMinSide(value: Float) {
        minSide = value
    }

    fun setPosition(x: Float, y: Float) {
        this.x = x
        this.y = y
    }

    /**
     * The sky's focus, the point a staged shot looks at (in sky units), and its radius: kept; how the
     * sky shows them is shown nowhere.
     */
    var focus: Vec2? = null
    var focusRadius = 0f

    /** The sun's elevation a staged shot asks for (degrees): kept, as the focus. */
    private var elevation = Float.NaN

    fun setElevation(value: Float) {
        elevation = value
    }

    /** The sky's width, across which a shot places its focus. */
    fun getInfo(): Float = width

    /** Where the sky ends below: the horizon, or the mask below it. */
    fun getBottom(): Float = max(height, maskHeight)

    fun getViewHeight(): Float = height

    /** Lays the sky out again (after its focus changed). */
    fun invalidate() = layout()

    /** Lays the sky out again after a mask change. */
    fun update() = layout()

    override fun layout() {
        val sky = sky ?: return
        sky.setSize(width, height)
        sky.setBottom(max(height, maskHeight))
    }
}

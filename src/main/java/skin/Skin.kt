package skin

import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.SizableContainer
import kotlin.math.max

/**
 * The sky of a landscape view, in sky units: screen pixels divided by [pixelRatio], the skin
 * scale. LandscapeView sizes it to the screen width and the height down to the horizon, and may
 * mask it further down (an auto-masked photo shows sky behind its masked parts). The sky art is not
 * in the project: one plain sky-blue rectangle over the drawn area stands for it.
 */
open class Skin : SizableContainer() {
    private val plate = ColorRectangle()

    /** How far down the sky is drawn; below [height] it is the horizon that ends it. */
    var maskHeight = 0f
        private set

    private var minSide = 0f

    init {
        plate.color = 0x87CEEB
        addChild(plate)
    }

    /** Screen pixels per sky unit. */
    val pixelRatio: Float
        get() = scale

    fun setSkinScale(value: Float) {
        scale = value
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

    /** Lays the sky out again after a mask change. */
    fun update() = layout()

    override fun layout() {
        plate.setSize(width, max(height, maskHeight))
    }
}

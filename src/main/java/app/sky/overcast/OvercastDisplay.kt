package app.sky.overcast

import gradient.ColorStop
import rs.lib.mp.pixi.GlDisplayObject

/**
 * The overcast cloud cover that OvercastSky draws, [sizeWidth] by [sizeHeight]: two cloud layers,
 * each shifted by its offset, coloured from a top and a bottom colour and tinted by a top and a
 * bottom tint, over a gradient strip whose two stops the sky sets and then applies.
 */
abstract class OvercastDisplay : GlDisplayObject() {
    var mode = 0
    var isPlay = false
    private var topColor = 0
    private var bottomColor = 0
    var sizeWidth = 0
    var sizeHeight = 0
    /** x and y of layer 0, then of layer 1. */
    val layerOffsets = FloatArray(4)
    /** Colour and alpha of the top tint, then of the bottom tint. */
    val tintColors = IntArray(2)
    val tintAlphas = FloatArray(2)
    private val gradientStops = listOf(ColorStop(0, 0f), ColorStop(0, 255f))

    fun setTopColor(color: Int) {
        topColor = color
    }

    fun setBottomColor(color: Int) {
        bottomColor = color
    }

    fun setLayerOffset(layer: Int, x: Float, y: Float) {
        layerOffsets[layer * 2] = x
        layerOffsets[layer * 2 + 1] = y
    }

    fun setSize(width: Int, height: Int) {
        sizeWidth = width
        sizeHeight = height
    }

    fun setTopTint(color: Int, alpha: Float) {
        tintColors[0] = color
        tintAlphas[0] = alpha
    }

    fun setBottomTint(color: Int, alpha: Float) {
        tintColors[1] = color
        tintAlphas[1] = alpha
    }

    fun getGradientStops(): List<ColorStop> = gradientStops

    /** Takes the stops as set on [getGradientStops] into the drawing. */
    abstract fun applyGradient()
}

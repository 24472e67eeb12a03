/*
 * Holds a two-stop mist gradient for a LandscapeEffects sky and looks up the mist colour and alpha
 * at a vertical pixel position. The stops at ratios 0 and 255 are filled lazily from the context
 * mist, sampled at 2000 and 7000. They are kept until invalidate, which runs on full or visibility
 * context changes and when the sky is resized. Lookups scale y by the owner's current height into
 * that 0 to 255 ratio.
 */
package render.gradient

import app.color.ColorWithAlpha
import app.thunder.ContextDelta
import gradient.ColorStop
import gradient.GradientUtil
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.severe

/**
 * Mist gradient of the sky, taken from the landscape context mist colors.
 */
class SkyMistCover(private val skyModel: LandscapeEffects) {
    private var gradientInitialized = false
    private val tmpColor = ColorWithAlpha()
    private val listener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.delta as ContextDelta
            if (delta.all || delta.visibility) {
                invalidate()
            }
        }
    }

    private val gradientPoints = arrayListOf(
        ColorStop(0xFFFFFF, 0f, 0f),
        ColorStop(0xFFFFFF, 255f, 0f)
    )

    init {
        skyModel.landscapeContext.onChange.add(listener)
    }

    /**
     * Call this when the owning sky is disposed; LandscapeEffects.dispose does so.
     */
    fun dispose() {
        skyModel.landscapeContext.onChange.remove(listener)
    }

    /**
     * Calls getAlphaColorForRatio() and throws an exception if that method returns null.
     */
    fun requireAlphaColorForRatio(y: Float, alphaColor: ColorWithAlpha): ColorWithAlpha {
        return checkNotNull(getAlphaColorForRatio(y, alphaColor))
    }

    /**
     * Returns smooth alpha color for the specified "ratio" from the color gradient.
     * Returns null if the gradient is undefined.
     */
    fun getAlphaColorForRatio(y: Float, alphaColor: ColorWithAlpha): ColorWithAlpha? {
        // y is clamped to the range 0 to height first: with height 400, y 100 gives ratio 63.75, y
        // -5 gives 0 and y 500 gives 255.
        val height = skyModel.getHeight()
        var h = y
        if (h < 0f) {
            h = 0f
        } else if (h > height) {
            h = height
        }
        return findAlphaColor(h / height * 255f, alphaColor)
    }

    /** The mist's colour and alpha at [y] px down the sky. */
    fun getColorAt(y: Float, alphaColor: ColorWithAlpha): ColorWithAlpha = requireAlphaColorForRatio(y, alphaColor)

    fun computeColor(y: Float, alphaColor: ColorWithAlpha): ColorWithAlpha = requireAlphaColorForRatio(y, alphaColor)

    private fun findAlphaColor(ratio: Float, alphaColor: ColorWithAlpha): ColorWithAlpha? {
        val gradientPoints = getGradientPoints() ?: return null
        val result: ColorWithAlpha? = GradientUtil.getLinearAlphaColor(gradientPoints, ratio, alphaColor)
        if (result == null) {
            // A failed lookup is logged and answered with fully transparent white instead of null.
            severe("SkyMistCover.getAlphaColorForRatio(), alpha-gradient point not found, ratio=" + ratio + ", gradient array...\n" + gradientPoints)
            return ColorWithAlpha(0xFFFFFF, 0f)
        }
        return result
    }

    private fun isAvailable(): Boolean = true

    fun getGradientPoints(): ArrayList<ColorStop>? {
        if (!isAvailable()) return null

        // Both stops are overwritten in place, so a list obtained earlier shows the new colours
        // after a rebuild.
        if (!gradientInitialized) {
            gradientInitialized = true
            val gradient = this.gradientPoints
            val humidityVisibility = skyModel.landscapeContext.mist
            humidityVisibility.getColorAt(2000f, tmpColor)
            gradient[0].color = tmpColor.color
            gradient[0].ratio = 0f
            gradient[0].alpha = tmpColor.alpha
            humidityVisibility.getColorAt(7000f, tmpColor)
            gradient[1].color = tmpColor.color
            gradient[1].ratio = 255f
            gradient[1].alpha = tmpColor.alpha
        }
        return gradientPoints
    }

    fun invalidate() {
        // Besides forcing a rebuild, this also flags mist on the owner's pending batch.
        gradientInitialized = false
        skyModel.markDirty()
    }

}

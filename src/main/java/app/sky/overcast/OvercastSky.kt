/*
 * Draws an overcast cloud sprite over the sky and a fog-colored strip under it, both driven by the
 * weather and light model. Sky events that carry full, weather or light changes, and activation,
 * call updateVisibility. It shows the sprite only when cloud cover is non-zero and then schedules
 * validation; zero cover detaches the tint strip at once. doValidate sizes the strip from the
 * horizon, tints the sprite with sky and horizon colors multiplied by a lightness-clamped light
 * color, and offsets the two cloud layers. lastValue and lastColor carry fog state between
 * validations, so the fog gradient is rebuilt only when the fog changes.
 */
package app.sky.overcast

import app.color.ColorUtil
import app.color.HslColor
import app.color.HslConverter
import report.ErrorReporter
import app.time.MathUtils
import app.random.RandomSource
import app.render3.TextureFactory
import gradient.ColorStop
import render.gradient.SkyModelDelta
import rs.core.event.DeltaEvent
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Texture
import sky2.SkyChildComponent
import sky2.SkyComponent
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class OvercastSky(sky: SkyComponent, overcastTexture: Texture) : SkyChildComponent(sky) {
    private val overcastSprite = TextureFactory.createDisplay(overcastTexture)
    /**
     * Start at 0, so the first validation rebuilds the gradient unless fog alpha is at most 0.01
     * and the fog color is 0.
     */
    private var lastValue = 0f
    private var lastColor = 0
    private var topColor = 0
    private var bottomColor = 0
    /**
     * Copied from cloud cover in updateVisibility and clamped to 0..1 only where it becomes tint
     * alpha.
     */
    private var overcastAlpha = 1f
    private val tintRect = ColorRectangle()
    private val colorTween = HslColor()

    /**
     * The sprite starts hidden and paused; updateVisibility and onEffectiveVisibleChanged switch
     * it on later.
     */
    init {
        val sprite = overcastSprite
        sprite.setTopColor(topColor)
        sprite.setBottomColor(bottomColor)
        sprite.mode = sprite.mode
        sprite.isVisible = false
        sprite.isPlay = false
        addChild(sprite)
    }

    /**
     * Both inputs are scaled by 1.5; layer 0 moves by them directly and layer 1 moves the opposite
     * way. Example: n = 2, r = 1 puts layer 0 at (3, 1.5); with mostlyCloudy, layer 1 goes to (-9,
     * -5.25), otherwise to (-18, -3).
     */
    private fun positionClouds(n: Float, r: Float) {
        val n2 = n * 1.5f
        val r2 = r * 1.5f
        overcastSprite.setLayerOffset(0, n2, r2)
        val cover = skyContext.context.weather.sky.clouds.getValue()
        var offsetZ: Float
        var factorZ: Float
        if (cover == "mostlyCloudy") {
            offsetZ = n2 * 3f
            factorZ = 3.5f
        }
        else {
            offsetZ = n2 * 6f
            factorZ = 2f
        }
        overcastSprite.setLayerOffset(1, -offsetZ, -r2 * factorZ)
    }

    override fun onSkyEvent(e: DeltaEvent) {
        if (isActive()) {
            var slot = e.delta as SkyModelDelta
            val delta = slot.context
            // Ignores the event unless the delta itself says all, or its context reports all,
            // weather or light; a null context with all false is dropped.
            if (!slot.all && (delta == null || !delta.all && !delta.weather && !delta.light)) {
                return
            }
            updateVisibility()
        }
    }

    override fun onEffectiveVisibleChanged(visible: Boolean) {
        overcastSprite.isPlay = visible
    }

    /**
     * Events are skipped while inactive, so activation rechecks cloud cover.
     */
    override fun onActiveChanged(active: Boolean) {
        if (!active) {
            return
        }
        updateVisibility()
    }

    private fun updateVisibility() {
        val weatherSky = skyContext.context.weather.sky
        overcastAlpha = weatherSky.getCloudCover()
        val cloudCover = weatherSky.getCloudCover()
        overcastSprite.isVisible = isVisible && cloudCover != 0f
        if (cloudCover != 0f) {
            scheduleValidation()
        }
        else {
            DisplayUtil.nestChild(this, tintRect, false)
        }
    }

    override fun doValidate() {
        // The strip needs the cloud sprite visible and a defined horizon alpha; NaN detaches it.
        val visibleTint = overcastSprite.isVisible && !skyModel.getHorizonAlpha().isNaN()
        DisplayUtil.nestChild(this, tintRect, visibleTint)
        if (visibleTint) {
            // Horizon minus sky height, in display units, truncated toward zero; e.g. 120, 100 and
            // scale 2 give 40. A negative value is reported and the strip keeps its old geometry.
            val height = (skyModel.getHorizonAlpha() - skyModel.getHeight()) * skyModel.getDisplayScale()
            val tintH = height.toInt().toFloat()
            if (tintH < 0) {
                ErrorReporter.report(IllegalStateException("extraHeight < 0"))
            }
            else {
                tintRect.color = skyContext.fog.color
                tintRect.x = 0f
                tintRect.y = MathUtils.round(this.height)
                tintRect.width = width
                tintRect.height = tintH
            }
        }

        if (overcastSprite.isVisible) {
            val skyModel = sky.skyModel
            topColor = skyModel.getSkyColor()
            bottomColor = skyModel.getHorizonColor()
            // Adds 1 before truncating, e.g. width 99.6 becomes 100.
            overcastSprite.setSize((width + 1).toInt(), (this.height + 1).toInt())
            var weatherX = skyContext.getCloudShift()
            // A NaN shift becomes 0, which leaves both layers unshifted.
            if (weatherX.isNaN()) {
                weatherX = 0f
            }
            // The second offset is a random fraction, up to half, of the shift, picked again on
            // every validation.
            positionClouds(weatherX, 0.5f * weatherX * RandomSource.Default.nextFloat())
            var color = skyContext.light.getColor()
            // Light lightness is clamped between the ambient level and 0.8 + 0.2 * white alpha,
            // e.g. white alpha 0.5 gives 0.9. The ceiling is applied last, so it wins when the
            // floor is higher. The HSL round trip is skipped when the range is exactly 0 to 1.
            val maxLightness = 0.8f + skyModel.getWhiteAlpha() * 0.2f
            val minLightness = skyModel.getAmbientLevel()
            if (minLightness != 0f || maxLightness != 1f) {
                HslConverter.rgbToHsl(color, colorTween)
                if (colorTween.lightness < minLightness) {
                    colorTween.lightness = minLightness
                }
                if (colorTween.lightness > maxLightness) {
                    colorTween.lightness = maxLightness
                }
                color = HslConverter.hslToRgb(colorTween)
            }
            val topColor = ColorUtil.multiply(this@OvercastSky.topColor, color)
            val bottomColor = ColorUtil.multiply(this@OvercastSky.bottomColor, color)
            val alpha = min(1f, max(0f, this@OvercastSky.overcastAlpha))
            // The top tint uses 90% of the clamped cover as alpha, the bottom the full value.
            overcastSprite.setTopTint(topColor, 0.9f * alpha)
            overcastSprite.setBottomTint(bottomColor, alpha * 1f)
            val colors = overcastSprite.getGradientStops()
            val fogColor = skyContext.fog.color
            val fogAlpha = skyContext.fog.getAlpha(500f)
            // The fog gradient is rebuilt only when the fog has changed noticeably
            if (abs(lastValue - fogAlpha) > 0.01f || lastColor != fogColor) {
                lastValue = fogAlpha
                lastColor = fogColor
                // Expects at least two ColorStop entries: stop 0 at 0.8 of the 0..255 ratio range
                // (204) with the fog alpha, stop 1 at the end fully opaque.
                val anyColor = colors[0] as ColorStop
                anyColor.color = fogColor
                anyColor.ratio = 0.8f * 255
                anyColor.alpha = fogAlpha
                val c2 = colors[1] as ColorStop
                c2.color = fogColor
                c2.ratio = 255f
                c2.alpha = 1f
                overcastSprite.applyGradient()
            }
        }
    }
}

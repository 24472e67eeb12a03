/*
 * Shows the current pressure text and an arrow tilted by the pressure trend, tinting the arrow red
 * for fast changes. onUpdate derives the text and the arrow's color and alpha from the weather
 * moment and stores them in fields. updateColors applies those fields together with the
 * inspector's text style, so onUpdateStyle can restyle without recomputing. calculateAngle in the
 * companion maps a trend to an arrow angle in degrees.
 */
package app.weather.details

import app.indicators.RotatingImage
import app.weather3.WeatherText
import i18n.Localizer
import kotlin.math.abs
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LayoutContainer
import app.geometry3.HorizontalLayout
import text.TextField
import yo.lib.mp.gl.core.YoStage

class PressureWidget : WeatherWidget () {
    private val panel: LayoutContainer by lazy { createPanel() }
    private val label: TextField by lazy { inspector.createTextField("[pressure]") }
    private val arrow: RotatingImage by lazy { createArrow() }
    /**
     * Arrow tint. onUpdate resets it to the inspector's text color, then may replace it with red.
     */
    private var color: Int = 0xFFFFFF
    /**
     * Arrow alpha factor; updateColors multiplies it by inspector.textAlpha.
     */
    private var alpha: Float = 1f

    private fun createArrow(): RotatingImage {
        val stage = inspector.requireStage() as YoStage
        val scale = stage.buffers.scale
        val image = stage.requireRoot.getBitmapOrThrow("arrow1").apply {
            setSizeMode(2)
        }

        return RotatingImage(image).apply {
            pivotX = -2.5f * scale
            pivotY = -2.5f * scale
        }
    }

    private fun createPanel(): LayoutContainer {
        val layout = HorizontalLayout().apply {
            setVerticalAlign(2)
        }

        return LayoutContainer (layout).apply {
            name = "pressure"
            addChild(label)
            addChild(arrow)
        }
    }

    private fun updateColors() {
        label.multColor = inspector.textColor
        label.alpha = inspector.textAlpha
        arrow.getImage().color = color
        // With the highlight factor of 0.7 and a text alpha of 0.8, the arrow is drawn at 0.56.
        arrow.getImage().alpha = alpha * inspector.textAlpha
    }

    override fun onActivate() = Unit

    override fun onDeactivate() = Unit

    override fun getView(): DisplayObject = this.panel

    override fun onUpdateStyle() {
        updateColors()
    }

    override fun onUpdate() {
        val moment = inspector.context.weather
        val pressure = moment.pressure
        var configured = false
        var text = Localizer.get("Pressure") + " "

        color = inspector.textColor
        alpha = inspector.textAlpha

        // Pressure is shown only when its status is null and weather exists. Otherwise the text
        // ends in "?" and configured stays false, which hides the arrow.
        if (pressure.status == null && moment.hasWeather) {
            text += WeatherText.describePressure(moment)
            // The factor is reset to 1, so a normal arrow is dimmed only by inspector.textAlpha.
            alpha = 1f
            val trend = WeatherText.pressureForDisplay(moment)
            // A NaN trend keeps the arrow hidden while the pressure text is still shown.
            if (!trend.isNaN()) {
                // A fast pressure change is highlighted
                if (abs(trend) > 0.6666667f) {
                    color = 0xFC5052
                    alpha = 0.7f
                }

                val angle = calculateAngle(trend)
                arrow.setRotationAdjusted((angle * Math.PI / 180f).toFloat())
                configured = true;
            }
        }
        else {
            text += "?"
        }

        label.setText(text)
        arrow.isVisible = configured

        updateColors()
        panel.scheduleUpdate()
    }

    companion object {
        /**
         * A magnitude above 0.6666667 gives 70 degrees, above 0.23333333 gives 25, and anything
         * else gives 0. A positive trend negates that value, and then 90 is subtracted. For
         * example, trend 0.5 gives -25 - 90 = -115, trend -1 gives 70 - 90 = -20, and trend 0 or
         * 0.1 gives -90. A NaN trend is reported as severe and NaN is returned.
         */
        fun calculateAngle(tendency: Float): Float {
            if (tendency.isNaN()) {
                severe("PressureArrow, trend is Float.NaN, trend=" + tendency)
                return Float.NaN
            }

            val absValue: Float = abs(tendency)

            // Determine the size of the angle based on thresholds
            val size: Float =
                if (absValue > 0.6666667f) 70f
                else if (absValue > 0.23333333f) 25f
                else 0f

            // Apply direction: positive trend -> negative angle, negative trend -> positive angle
            val result = if (tendency > 0) -size else size
            return result - 90f
        }
    }
}

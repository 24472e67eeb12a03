/*
 * Shows a line of pressure text with an optional trend arrow, and hides the whole row when there
 * is no weather or the formatter reports the value missing. When the pressure status string is
 * present, update() formats it as a label and keeps the arrow hidden. When the status is null,
 * update() describes the pressure in words and rotates the arrow by angleForTrend. The views are
 * built once in onAttach. The color and alpha fields carry the arrow tint chosen in update() into
 * applyColors, which onColorsChanged also calls.
 */
package app.weather.cards

import text.LabelFactory
import text.TextField
import app.dpi.LandscapeStage
import app.geometry3.HorizontalLayout
import app.indicators.RotatingImage
import app.weather3.WeatherText
import i18n.Localizer
import rs.core.severe
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.LayoutContainer
import kotlin.math.PI
import kotlin.math.abs

class PressurePart : InspectorPart() {
    private var initialized = false
    private lateinit var container: LayoutContainer
    private lateinit var arrow: RotatingImage
    private lateinit var txt: TextField
    /**
     * The arrow's tint and alpha are reset from the inspector at the start of each update() and
     * overridden for a strong trend.
     */
    private var color = 0xffffff
    private var alpha = 1f

    private fun getTrendColor(trend: Float): Int {
        // Only a trend whose magnitude exceeds two thirds gets the fixed tint. update() reads -0x1
        // as meaning no special tint.
        if (abs(trend) > TREND_STRONG_THRESHOLD) return 0xfc5052
        return -0x1
    }

    private fun applyColors() {
        txt.multColor = inspector.multColor
        txt.alpha = inspector.alpha
        arrow.getImage().color = color
        // The arrow's own alpha is multiplied by the inspector's, so a strong trend at inspector
        // alpha 0.5 draws at 0.35.
        arrow.getImage().alpha = alpha * inspector.alpha
    }

    override fun onAttach() {
        if (initialized) return
        initialized = true
        val density = Stage.current.buffers.density
        val layout = HorizontalLayout()
        layout.setGap(7.5F * density)
        container = LayoutContainer(layout)
        txt = LabelFactory.createLabel(inspector.fontStyle)
        txt.align = 0
        txt.width = 200 * density
        container.addChild(txt)
        val textures = LandscapeStage.getInstance().requireRoot
        val texture = textures.getBitmapOrThrow("arrow1")
        texture.setSizeMode(2)
        arrow = RotatingImage(texture)
        arrow.setRotationAdjusted(PI.toFloat() / 6)
        container.addChild(arrow)
    }

    override fun onDetach() {}

    override fun getView(): DisplayObject {
        return container
    }

    override fun onColorsChanged() {
        applyColors()
    }

    override fun update() {
        val stage = LandscapeStage.getInstance()
        val my = stage.weatherTextFormatter
        val weatherInfo = inspector.momentModel.weather
        val pressureDelta = weatherInfo.pressure
        val pressureName = Localizer.localize("Pressure")
        val valid = weatherInfo.hasWeather
        var dataValid = valid
        var arrowVisible = false
        var text = ""

        color = inspector.multColor
        alpha = inspector.alpha

        val delta: String?
        if (dataValid) {
            delta = pressureDelta.status
            if (delta != null) {
                if (my.isMissing(delta)) {
                    dataValid = false
                    arrowVisible = false
                } else {
                    text = my.formatLabel(pressureName, delta)
                }
            } else {
                arrowVisible = false
            }
        } else {
            delta = null
        }
        // The row is hidden when there is no weather or the status is reported missing. The early
        // return then leaves the text, arrow and colors as the previous update set them.
        container.isVisible = dataValid
        if (!dataValid) return

        // No explicit pressure value: describe the pressure and show the trend arrow
        if (delta == null) {
            text = "$pressureName ${WeatherText.describePressure(weatherInfo)}"
            alpha = 1f
            val trend = WeatherText.pressureForDisplay(weatherInfo)
            // A NaN trend leaves the arrow hidden and the arrow color at the inspector's color.
            if (!trend.isNaN()) {
                val trendColor = getTrendColor(trend)
                if (trendColor != -0x1) {
                    alpha = 0.7f
                    color = trendColor
                }
                arrow.setRotationAdjusted(angleForTrend(trend))
                arrowVisible = true
            }
        }

        txt.setText(text)
        container.scheduleUpdate()
        arrow.isVisible = arrowVisible
        applyColors()
    }

    companion object {
        private const val TREND_STRONG_THRESHOLD = 2 / 3f

        /**
         * Maps the trend to one of five angles. A magnitude above 2/3 gives an arc of 70, above
         * 7/30 gives 25, and otherwise 0. A rising trend subtracts the arc and a falling one adds
         * it, and both are offset by -90. For example, 0.5 gives -115, -1 gives -20 and 0.1 gives
         * -90. NaN is logged and returned as is.
         */
        fun angleForTrend(trend: Float): Float {
            if (trend.isNaN()) {
                severe("PressureArrow, trend is Float.NaN, trend=$trend")
                return Float.NaN
            }
            val trendAbs = abs(trend)
            val arc =
                if (trendAbs > TREND_STRONG_THRESHOLD) 70f
                else if (trendAbs > 7 / 30f) 25f
                else 0f
            return (if (trend > 0) -arc else arc) - 90f
        }
    }
}

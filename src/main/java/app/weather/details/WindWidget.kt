/*
 * Fills a WindIndicatorLayout from the current weather's wind. It shows the speed with optional
 * gusts, the unit label, and either a direction arrow with direction text or the word "Calm" or
 * "Variable". The layout is created lazily. onUpdate sets every label's text and visibility first,
 * then the arrow visibility, the colors and a scheduled layout pass, so the layout's redraw sees
 * the final visibility. updateColors applies the inspector's text color and alpha to all four
 * parts and is reused by onUpdateStyle.
 */
package app.weather.details

import app.util.Clock
import app.weather.model.WindInfo
import app.weather3.WeatherText
import report.ErrorReporter
import i18n.Localizer
import kotlin.math.abs
import rs.lib.mp.pixi.DisplayObject
import units.UnitFormatter
import app.util.UnitLabels as UnitNames

class WindWidget : WeatherWidget() {
    private val layout: WindIndicatorLayout by lazy { createLayout() }

    private fun createLayout(): WindIndicatorLayout {
        return WindIndicatorLayout(inspector)
    }

    /**
     * Attaches the wind's string form as a custom key, then reports a NaN-speed error. onUpdate
     * posts this through the thread controller instead of calling it directly.
     */
    private fun logWindError(wind: WindInfo) {
        val logWriter = ErrorReporter
        logWriter.setCustomKey("wind", wind.toString())
        logWriter.report(IllegalStateException("windSpeed is NaN"))
    }

    private fun updateColors() {
        val color = inspector.textColor
        val alpha = inspector.textAlpha
        layout.arrow.getImage().color = color
        layout.arrow.getImage().alpha = alpha
        layout.speedLabel.multColor = color
        layout.speedLabel.alpha = alpha
        layout.beaufortLabel.multColor = color
        layout.beaufortLabel.alpha = alpha
        layout.directionLabel.multColor = color
        layout.directionLabel.alpha = alpha
    }

    override fun onActivate() = Unit

    override fun onDeactivate() = Unit

    override fun getView(): DisplayObject = layout

    override fun onUpdateStyle() {
        updateColors()
    }

    override fun onUpdate() {
        val moment = inspector.context.weather
        val wind = moment.wind
        val speed = wind.speed.value
        var arrowVisible = false

        // With a wind status set or no weather, all three labels are hidden, and arrowVisible
        // stays false, so the arrow is hidden too.
        if (wind.status != null || !moment.hasWeather) {
            layout.speedLabel.isVisible = false
            layout.beaufortLabel.isVisible = false
            layout.directionLabel.isVisible = false
        } else {
            layout.beaufortLabel.isVisible = true

            // When the wind is calm, only beaufortLabel remains, showing "Calm", and the arrow
            // stays hidden.
            if (wind.speed.isCalm) {
                layout.speedLabel.isVisible = false
                layout.directionLabel.isVisible = false
                layout.beaufortLabel.setText(Localizer.get("Calm"))
            } else {
                // A NaN speed produces empty text and a deferred error report; the rest of the
                // update still runs.
                var windSpeedText = if (!speed.isNaN()) {
                    UnitFormatter.format("wind_speed", kotlin.math.abs(speed), false)
                }
                else {
                    Clock.threadController().post { logWindError(wind) }
                    ""
                }

                val gusts = wind.gusts.value
                if (!gusts.isNaN()) {
                    // Gusts are appended only if they differ from the speed by more than 0.01 and
                    // their formatted text also differs. For example, "5" and "8" become "5-8".
                    if (kotlin.math.abs(abs(speed) - abs(gusts)) > 0.01) {
                        val decoratedGusts = UnitFormatter.format("wind_speed", kotlin.math.abs(gusts), false)
                        if (decoratedGusts != windSpeedText)
                            windSpeedText += "-" + decoratedGusts
                    }
                }

                val speedUnit = UnitFormatter.getUnitSystem().getUnit("wind_speed")
                val direction = wind.direction

                // For a variable direction, the speed and unit go together into directionLabel,
                // while the speed label and the arrow are hidden.
                if (direction.isVariable) {
                    layout.speedLabel.isVisible = false
                    layout.directionLabel.setText(windSpeedText + " " + UnitNames.getLabel(speedUnit!!))
                    layout.directionLabel.isVisible = true
                    layout.beaufortLabel.setText(Localizer.get("Variable"))
                } else {
                    val angle = direction.value
                    // The direction in degrees is converted to radians, so 90 becomes about 1.571.
                    layout.arrow.setRotationAdjusted((angle * Math.PI / 180f).toFloat())
                    arrowVisible = true

                    // With a fixed direction, directionLabel holds only the unit, because the
                    // number goes into the speed label.
                    layout.directionLabel.setText(UnitNames.getLabel(speedUnit!!))
                    layout.directionLabel.isVisible = true

                    layout.beaufortLabel.setText(WeatherText.formatWindDirection(angle, true, false))

                    layout.speedLabel.setText(windSpeedText)
                    layout.speedLabel.isVisible = true
                }
            }
        }

        // Arrow visibility is set once here, after all branches have decided it.
        layout.arrow.isVisible = arrowVisible
        updateColors()
        layout.scheduleUpdate()
    }

}

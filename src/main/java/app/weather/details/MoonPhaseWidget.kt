/*
 * Shows the moon phase as a localized label with a percentage, next to an arrow image, in one
 * horizontal panel. The panel, label and arrow are built lazily on first access. onUpdate sets the
 * text and arrow angle, then schedules a layout pass and reapplies the inspector's text color and
 * alpha. onUpdateStyle reapplies only the color and alpha.
 */
package app.weather.details

import app.indicators.RotatingImage
import i18n.Localizer
import format.NumberFormatter
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.LayoutContainer
import app.geometry3.HorizontalLayout
import text.TextField
import yo.lib.mp.gl.core.YoStage

class MoonPhaseWidget : WeatherWidget() {
    private val panel by lazy { createPanel() }
    private val label: TextField by lazy { inspector.createTextField("[moonPhase]") }
    private val arrow by lazy { createArrow() }

    companion object {
        /**
         * Because this sits in the companion, it reads the stage through YoStage.getInstance()
         * instead of the inspector.
         */
        private fun createArrow(): RotatingImage {
            val image = YoStage.getInstance().requireRoot.getBitmapOrThrow("arrow1").apply {
                setSizeMode(2)
            }

            return RotatingImage(image)
        }
    }

    private fun createPanel(): LayoutContainer {
        val layout = HorizontalLayout().apply {
            setVerticalAlign(2)
        }

        return LayoutContainer(layout).apply {
            name = "moonPhase"
            addChild(label)
            addChild(arrow)
        }
    }

    private fun updateColors() {
        panel.setColorLight(inspector.textColor)
        panel.alpha = inspector.textAlpha
    }

    override fun onActivate() = Unit

    override fun onDeactivate() = Unit

    override fun getView(): DisplayObject = this.panel

    override fun onUpdateStyle() {
        updateColors()
    }

    override fun onUpdate() {
        var text = Localizer.get("Moon Phase")

        // The phase is scaled by 100 before formatting, so a phase of 0.5 is shown as 50 followed
        // by "%".
        text += " " + NumberFormatter.format(inspector.context.astro.state.phase.toFloat() * 100f) + "%"
        label.setText(text)

        // The arrow angle does not depend on the phase: it is -155 degrees in the southern
        // hemisphere and -25 otherwise, converted to radians (for example, -25 becomes about
        // -0.436).
        val angle = if (inspector.context.astro.isSouthernHemisphere) -155f else -25f
        arrow.setRotationAdjusted((angle * Math.PI / 180f).toFloat())
        panel.scheduleUpdate()
        updateColors()
    }

}

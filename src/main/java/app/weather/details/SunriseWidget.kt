/*
 * Shows the sunrise time from the astro context as an icon with a text label. The label is built
 * lazily. onUpdate formats the time and reapplies the inspector's text color and alpha, and
 * onUpdateStyle reapplies just the colors.
 */
package app.weather.details

import i18n.Localizer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.ui.IconLabel
import app.geometry3.HorizontalLayout
import app.time.TimeFormatter
import app.time.TimeFormatterProvider
import yo.lib.mp.gl.core.YoStage

class SunriseWidget : WeatherWidget() {
    private val container: IconLabel by lazy { createContainer() }

    private fun createContainer(): IconLabel {
        val stage = inspector.requireStage() as YoStage
        val scale = stage.buffers.scale
        val text = inspector.createTextField("[sunrise]")
        val icon = YoStage.getInstance().requireRoot.getBitmapOrThrow("sunrise")
        return IconLabel(icon, text).apply {
            // The icon and text are separated by 4 units times the stage buffer scale.
            setGap(4 * scale)
            (getLayout() as HorizontalLayout).setVerticalAlign(2)
        }
    }

    private fun updateColors() {
        container.setColorLight(inspector.textColor)
        container.alpha = inspector.textAlpha
    }

    override fun onActivate() = Unit

    override fun onDeactivate() = Unit

    override fun getView(): DisplayObject = container

    override fun onUpdateStyle() {
        updateColors()
    }

    override fun onUpdate() {
        val moment = inspector.context.astro.sunTimes
        val v = moment.sunrise
        // A sunrise of 0 is treated as absent and shown as the localized "Absent" in lower case.
        // Any other value goes through the current time formatter.
        val s = if (v != 0L)
            TimeFormatter.format(TimeFormatterProvider.getFormatter(), v, false, true, false)
        else
            Localizer.get("Absent").lowercase()

        // A null result from the formatter is shown as an empty string.
        container.getTextField().setText(s ?: "")
        updateColors()
    }
}

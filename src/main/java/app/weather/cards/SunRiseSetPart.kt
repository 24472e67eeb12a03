/*
 * Shows the sunrise and sunset times side by side, each as an icon with a fixed-width text label.
 * onAttach builds the row once, behind a flag, so a later attach reuses it. update() formats both
 * times from the moment model's sun times and then reapplies the inspector's colors.
 */
package app.weather.cards

import text.LabelFactory
import app.dpi.LandscapeStage
import app.geometry3.HorizontalLayout
import i18n.Localizer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import rs.lib.mp.ui.IconLabel
import rs.lib.mp.ui.LayoutContainer
import app.time.TimeFormatterProvider

class SunRiseSetPart() : InspectorPart() {
    private var initialized = false
    private lateinit var container: LayoutContainer
    private lateinit var sunriseLabel: IconLabel
    private lateinit var sunsetLabel: IconLabel

    private fun applyColors() {
        val multColor = inspector.multColor
        val alpha = inspector.alpha
        sunriseLabel.setColorLight(multColor)
        sunriseLabel.alpha = alpha
        sunsetLabel.setColorLight(multColor)
        sunsetLabel.alpha = alpha
    }

    override fun onAttach() {
        if (initialized) return
        initialized = true
        val stage = Stage.current
        val density = stage.buffers.density
        val layout = HorizontalLayout()
        // Sizes scale with screen density. At density 2 the two labels are 20 apart, and each icon
        // sits 8 from its 150-wide text.
        layout.setGap(10 * density)
        container = LayoutContainer(layout)
        val gap = 4 * density
        val textures = LandscapeStage.getInstance().requireRoot
        val fieldWidth = 75 * density
        var textField = LabelFactory.createLabel(inspector.fontStyle)
        textField.align = 0
        textField.width = fieldWidth
        var icon = textures.getBitmapOrThrow("sunrise")
        sunriseLabel = IconLabel(icon, textField)
        container.addChild(sunriseLabel)
        sunriseLabel.setGap(gap)
        // The cast requires IconLabel to use a HorizontalLayout; any other layout throws
        // ClassCastException here.
        var layout2 = sunriseLabel.getLayout()
        (layout2 as HorizontalLayout).setAlign(2)
        textField = LabelFactory.createLabel(inspector.fontStyle)
        textField.align = 0
        textField.width = fieldWidth
        icon = textures.getBitmapOrThrow("sunset")
        sunsetLabel = IconLabel(icon, textField)
        container.addChild(sunsetLabel)
        sunsetLabel.setGap(gap)
        layout2 = sunsetLabel.getLayout()
        (layout2 as HorizontalLayout).setAlign(2)
    }

    override fun onDetach() {}

    override fun getView(): DisplayObject {
        return container
    }

    override fun onColorsChanged() {
        applyColors()
    }

    override fun update() {
        val sunTimes = inspector.momentModel.astro.sunTimes
        val sunriseTime = sunTimes.sunrise
        // A time of 0L is treated as no sunrise, and the label shows the localized "Absent" in
        // lower case instead of a formatted time.
        val times = if (sunriseTime != 0L) {
            val formatter = TimeFormatterProvider.getFormatter()
            // Sunrise and sunset make the same 12-hour formatting request, so a change here should
            // be matched in the sunset branch.
            formatter.format(sunriseTime, hour24 = false, limitMinutesInterval = true)
        } else {
            Localizer.localize("Absent").lowercase()
        }
        sunriseLabel.setText(times)
        val sunsetTime = sunTimes.sunset
        // Sunset gets the same 0L check as sunrise but on its own, so one label can show a time
        // while the other shows "Absent".
        val times2 = if (sunsetTime != 0L) {
            val formatter = TimeFormatterProvider.getFormatter()
            formatter.format(sunsetTime, hour24 = false, limitMinutesInterval = true)
        } else {
            Localizer.localize("Absent").lowercase()
        }
        sunsetLabel.setText(times2)
        container.scheduleUpdate()
        applyColors()
    }
}

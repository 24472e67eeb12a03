/*
 * Wraps a plain RsButton in a skinned container and, on each add, gives it the stage's medium font
 * and a localized label and turns off its interactivity.
 */
package app.devtools

import i18n.Localizer
import app.ui.control.RsButton
import rs.lib.mp.ui.SkinnedContainer

class WeatherForecastButton : SkinnedContainer(createButton()) {

    protected override fun doAdded() {
        val textStyle = requireStage().buffers.requireRootControl.mediumFontStyle
        with(content as RsButton) {
            fontStyle = textStyle
            ensureLabel().setText(Localizer.get("Weather forecast"))
            isInteractive = false
            refresh()
        }
    }

    companion object {
        private fun createButton(): RsButton = RsButton()
    }
}

/*
 * Lets the user pan and zoom the landscape to arrange it. On GL start it shows an instruction
 * label, puts the landscape nest into "manifest" mode with its controls off and multi-touch on,
 * and listens for transform and idle events. The label is hidden while the controller is flinging,
 * and the top and bottom bars are hidden while it is paused. doGlFinish undoes these steps and
 * restores "info" mode; doFinish asks the host to save.
 */
package yo.lib.mp.window.edit

import i18n.Localizer

class PanPage : GlPage(Localizer.translate("Pan and Crop")) {

    override fun doLayout() {
    }

    override fun doGlStart() {
        super.doGlStart()
        host.messageLabel.isVisible = true
        host.messageLabel.ensureLabel().setText("""
        ${Localizer.translate("Arrange the landscape on the screen")}
        ${Localizer.translate("Zoom with your fingers")}
        """.trimIndent())
        screen.scheduleValidation()
        landscapeNest.setControlsEnabled(false)
        landscapeNest.mode = "manifest"
        val nest = landscapeNest.controller
        nest.setMultiTouch(true)
        // These same function references are removed again in doGlFinish.
        nest.onTransformChange.add(::onLandscapeTransformingChange)
        nest.onIdle.add(::onPanStateChange)

        // Both are called once so that the label and bars match the controller's state before any
        // event arrives.
        updateMessageLabelVisibility()
        updateControlsVisibility()
    }

    internal fun onPanStateChange(e: Any?) {
        updateMessageLabelVisibility()
    }

    private fun updateMessageLabelVisibility() {
        host.messageLabel.isVisible = !landscapeNest.controller.isFlinging
    }

    private fun updateControlsVisibility() {
        screen.topBar.isVisible = !landscapeNest.controller.isPaused
        screen.bottomInsetBar.isVisible = !landscapeNest.controller.isPaused
    }

    internal fun onLandscapeTransformingChange(e: Any?) {
        updateControlsVisibility()
    }

    override fun doGlFinish() {
        val nest = landscapeNest.controller
        nest.onTransformChange.remove(::onLandscapeTransformingChange)
        nest.onIdle.remove(::onPanStateChange)
        nest.setMultiTouch(false)
        host.messageLabel.isVisible = false

        // Reverses doGlStart: controls are turned back on and the mode goes from "manifest" back
        // to "info".
        landscapeNest.setControlsEnabled(true)
        landscapeNest.mode = "info"
    }

    override fun doFinish() {
        super.doFinish()
        // Runs after super.doFinish(), when leaving the page.
        host.requestSave()
    }
}

package yo.lib.mp.window.edit

import i18n.Localizer

/**
 * Page where the user pans and pinch-zooms the landscape; the framing is saved when the page
 * finishes.
 */
class PanPage : GlPage(Localizer.translate("Pan and Crop")) {

    override fun doLayout() {
    }

    override fun doGlStart() {
        super.doGlStart()
        host.messageLabel.setVisible(true)
        host.messageLabel.getTextField().setText("""
        ${Localizer.translate("Arrange the landscape on the screen")}
        ${Localizer.translate("Zoom with your fingers")}
        """.trimIndent())
        getScreen().invalidate()
        // Normal controls are turned off and manifest view mode is used while the user frames the
        // shot.
        getLandscapeNest().setControlsEnabled(false)
        getLandscapeNest().setViewMode("manifest")
        val nest = getLandscapeNest().getTouchController()
        nest.setMultiTouch(true)
        // These bound handlers are removed in doGlFinish; the listeners must be removed there or
        // they keep firing after the page ends.
        nest.onTransformChange.add(::onLandscapeTransformingChange)
        nest.onIdle.add(::onPanStateChange)

        updateMessageLabelVisibility()
        updateControlsVisibility()
    }

    internal fun onPanStateChange(e: Any?) {
        updateMessageLabelVisibility()
    }

    private fun updateMessageLabelVisibility() {
        // The hint is hidden while a fling is in progress.
        host.messageLabel.setVisible(!getLandscapeNest().getTouchController().isFlinging())
    }

    private fun updateControlsVisibility() {
        // Both bars hide when the touch controller reports paused.
        getScreen().getTopBar().setVisible(!getLandscapeNest().getTouchController().isPaused())
        getScreen().getBottomBar().setVisible(!getLandscapeNest().getTouchController().isPaused())
    }

    internal fun onLandscapeTransformingChange(e: Any?) {
        updateControlsVisibility()
    }

    override fun doGlFinish() {
        val nest = getLandscapeNest().getTouchController()
        nest.onTransformChange.remove(::onLandscapeTransformingChange)
        nest.onIdle.remove(::onPanStateChange)
        // Restores single touch, controls and info view mode so later pages start from the usual
        // state.
        nest.setMultiTouch(false)
        host.messageLabel.setVisible(false)

        getLandscapeNest().setControlsEnabled(true)
        getLandscapeNest().setViewMode("info")
    }

    override fun doFinish() {
        super.doFinish()
        host.requestSave()
    }
}

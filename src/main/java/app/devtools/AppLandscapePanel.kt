/*
 * Hides the panel's content while the landscape reports itself inactive and shows it otherwise.
 * Joining the stage posts a Clock-thread task that subscribes to the landscape's location and
 * options signals and reads the state at once; leaving the stage posts their removal. Each update
 * reads isActive on the posting thread, then passes the value to the landscape's render thread,
 * where setLandscapeActive stores it and toggles the content.
 */
package app.devtools

import app.indicators.LandscapePanel
import app.util.Clock

class AppLandscapePanel(screen: LandscapeHud) : LandscapePanel(screen.landscapeNest) {
    private val view = screen.view
    /**
     * Starts true, so a first report of active changes nothing; only a real flip reaches
     * applyPanelHidden.
     */
    private var landscapeActive = true

    /**
     * Kept as fields so that add and remove get the same function instances; a fresh lambda would
     * not match on removal.
     */
    private val locationListener: () -> Unit = { onLocationUpdate(this) }
    private val optionsListener: () -> Unit = { onOptionsChange(this) }

    override val skinName: String get() = "AppLandscapePanel"

    companion object {}

    override fun doStageAdded() {
        super.doStageAdded()
        Clock.threadController().post { subscribeListeners(this) }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        Clock.threadController().post { unsubscribeListeners(this) }
    }

    private fun subscribeListeners(panel: AppLandscapePanel) {
        panel.view.getLandscape().onLocationChange.add(panel.locationListener)
        panel.view.getLandscape().onOptionsChange.add(panel.optionsListener)
        panel.updateLandscapeState()
    }

    private fun unsubscribeListeners(panel: AppLandscapePanel) {
        panel.view.getLandscape().onLocationChange.remove(panel.locationListener)
        panel.view.getLandscape().onOptionsChange.remove(panel.optionsListener)
    }

    private fun updateLandscapeState() {
        val active = view.getLandscape().isActive()
        view.getLandscape().getRenderThreadController().post { applyLandscapeState(this, active) }
    }

    private fun applyLandscapeState(panel: AppLandscapePanel, active: Boolean) {
        panel.setLandscapeActive(active)
    }

    private fun onLocationUpdate(panel: AppLandscapePanel) {
        panel.updateLandscapeState()
    }

    private fun onOptionsChange(panel: AppLandscapePanel) {
        panel.updateLandscapeState()
    }

    private fun setLandscapeActive(active: Boolean) {
        if (landscapeActive == active) return
        landscapeActive = active
        applyPanelHidden()
    }

    private fun applyPanelHidden() {
        content?.setHidden(!landscapeActive)
    }
}

/*
 * A button that is shown only while the current landscape's manifest lists at least one action, no
 * native window is open and view.mode is not 2. While the button is on stage it listens to
 * landscapeNest.changed and recomputes its visibility on each change. A click logs an analytics
 * event and starts a LandscapeActions game on the view's window.
 */
package app.devtools

import analytics.Analytics
import app.landscape4.LandscapeView2
import app.ui.control.RsButton
import app.dpi.LandscapeStage
import rs.core.event.Event
import theme.attributes.HostView

class LandscapeActionsButton(private val view: HostView) : RsButton() {

    init {
        isInteractive = true
        this.setFocusRequested(true)
        // Starts enabled; only visibility is updated by the code here.
        isEnabled = true
        this.setPressArea(screenController.getButtonPressArea())
        val atlas = LandscapeStage.getInstance().requireRoot
        this.setIcon(atlas.getBitmapOrThrow("smile"))
    }

    private var skinName_: String = "round-button"

    private fun updateVisibility() {
        val info = landscape.getInfo()
        val actions = info?.manifest?.actions
        // All four conditions must hold: a missing info, manifest or action list, an empty action
        // list, any open native window, or mode 2 each hides the button.
        isVisible = actions != null && !actions.isEmpty() && this.screenController.window.getNativeWindowCounter() == 0 && view.mode != 2
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The first updateVisibility call is made here, after subscribing, so the state is correct
        // even before any landscape change fires.
        screenController.landscapeNest.changed.add(::onLandscapeSwitch)
        updateVisibility()
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        screenController.landscapeNest.changed.remove(::onLandscapeSwitch)
    }

    override fun onClick() {
        Analytics.logEvent("landscape_actions_button_action", null)
        view.window.gameController.startGame(actions.LandscapeActions(view))
    }

    val landscape: LandscapeView2
        get() = view.screen.landscape

    override val skinName: String
        get() = skinName_

    override fun setSkinName(name: String) {
        skinName_ = name
    }

    private fun onLandscapeSwitch(e: Event) {
        updateVisibility()
    }

    val screenController: LandscapeHud
        get() = view.screen

    companion object
}

/*
 * Shows a localized "Set as Home" button that hides itself while the location model reports an
 * override. It subscribes to the model's event bus when added to the stage and unsubscribes when
 * removed, refreshing its visibility on attach and on each event.
 */
package app.devtools

import i18n.Localizer
import app.location.LocationSelector
import app.ui.control.RsButton
import rs.core.event.Event
import theme.attributes.HostView

class TvHomeButton(private val view: HostView): RsButton() {
    val locationModel: LocationSelector
        get() = view.momentSession.model

    /** The icon width the TV screen gives the button; the button shows no icon, so nothing reads it. */
    var iconWidth = 0f

    init {
        isInteractive = true
        setFocusRequested(true)
        inputEnabled = true
        name = "tv-button"
        initialize()
        val label = ensureLabel()
        label.setText(Localizer.translate("Set as Home"))
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Visibility is refreshed before subscribing, so the button is correct even if no event
        // follows.
        updateVisibility()
        locationModel.eventBus.add(::onLocationChange)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        locationModel.eventBus.remove(::onLocationChange)
    }

    private fun onLocationChange(e: Event) {
        updateVisibility()
    }

    private fun updateVisibility() {
        isVisible = !locationModel.hasOverride
    }
}

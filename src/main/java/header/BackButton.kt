/*
 * A back button whose icon depends on the platform flag; a click forwards to the host window's
 * back handling.
 */
package header

import app.dpi.LandscapeStage
import app.ui.control.RsButton
import config.FeatureFlags
import theme.attributes.HostView

class BackButton(private val view: HostView) : RsButton() {

    init {
        setInteractiveFlag(true)
        setFocusRequested(true)
        val icons = LandscapeStage.getInstance().requireRoot
        skin = icons.getBitmap(if (FeatureFlags.isIos()) "ic_arrow_back_ios" else "ic_arrow_back")
    }

    override fun onClick() {
        view.window.handleBackAction()
    }
}

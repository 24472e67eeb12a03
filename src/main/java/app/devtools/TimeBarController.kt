package app.devtools

import app.timeline.TimeBar
import theme.attributes.HostView

/** Holds the main screen's time bar on the screen's moment session. */
class TimeBarController(rootView: HostView) {
    val timeBar = TimeBar(rootView.momentSession.session)

    fun dispose() {
        timeBar.dispose()
    }
}

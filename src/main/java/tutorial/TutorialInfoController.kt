package tutorial

import app.task2.AppWindow
import rs.core.event.Signal

/**
 * The info that the inspector guide waits for before it dismisses itself. What it loads is shown
 * nowhere in the code, so a load has nothing to fetch and finishes at once.
 */
class TutorialInfoController(val window: AppWindow) {
    val onLoadFinish = Signal()

    fun load() {
        onLoadFinish.dispatch()
    }
}

package app.locale

import callback.Callback2
import rs.core.event.ChangeListener

/**
 * Retries season-ready handling once the shot session has finished loading.
 */
class ShotLoadListener(private val controller: ShotController, private val callback: Callback2): ChangeListener {

    override fun onEvent(r: Any) {
        controller.runAfterLoad(callback)
    }
    
}

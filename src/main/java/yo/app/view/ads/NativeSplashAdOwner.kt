/*
 * Splash ad holder whose load and dispose do nothing. It reports itself as neither loading nor
 * loaded, and listeners can attach to onLoadFinish.
 */
package yo.app.view.ads

import app.task2.AppWindow

import rs.core.event.EventDispatcher

class NativeSplashAdOwner(win: AppWindow) {

    var onLoadFinish = EventDispatcher<Any?>()

    fun load() {
    }

    fun dispose() {
    }

    fun isLoading(): Boolean {
        return false
    }

    fun isLoaded(): Boolean {
        return false
    }
}

/*
 * Exposes dispatchers for load finish and close. load, show and dispose do nothing, isLoaded
 * reports true and isLoading reports false.
 */
package yo.app.view.ads

import app.task2.AppWindow

import rs.core.event.EventDispatcher2

class InterstitialOwner(win: AppWindow) {

    var onLoadFinish = EventDispatcher2()

    var onClosed = EventDispatcher2()

    fun load() {
    }


    fun show() {
    }

    fun dispose() {
    }

    fun isLoading(): Boolean {
        return false
    }

    fun isLoaded(): Boolean {
        return true
    }
}

/*
 * Offers dispatchers for ad close, load, load error and reward. load, pause, resume, showAd and
 * dispose do nothing. isLoaded and isRewarded report true, and isLoading reports false.
 */
package yo.app.view.ads

import app.task2.AppWindow

import rs.core.event.EventDispatcher2

class RewardedVideoOwner(win: AppWindow) {

    var onAdClosed = EventDispatcher2()

    var onAdLoaded = EventDispatcher2()

    var onAdLoadError = EventDispatcher2()

    var onRewarded = EventDispatcher2()

    fun load() {
    }

    fun pause() {
    }

    fun resume() {
    }

    fun showAd() {
    }

    fun dispose() {
    }

    fun isLoaded(): Boolean {
        return true
    }

    fun isLoading(): Boolean {
        return false
    }
    fun isRewarded(): Boolean {
        return true
    }
}

/*
 * Task whose doStart does nothing. isAdLoaded is always false, and showAd runs the closed callback
 * straight away, so the caller's post-splash flow goes on without an ad.
 */
package yo.app.view.ads

import app.task2.AppWindow

import rs.core.task.Task2

class PostSplashInterstitialTask(win: AppWindow): Task2() {

    var timeoutMs: Long = 0

    override fun doStart() {

    }

    fun isAdLoaded(): Boolean {
        return false
    }

    fun showAd(onPostSplashInterstitialClosed: Runnable) {
        onPostSplashInterstitialClosed.run()
    }
}

/*
 * Owns the app open ad. Construction first prepares AdsInitializer and AppContextHolder. ad is
 * always null and load and dispose do nothing. pause and resume only log in debug builds, and
 * showAd runs its callback straight away.
 */
package yo.app.view.ads

import app.util.AppContextHolder
import app.util.BuildConfig
import ads.AdsInitializer
import listeners.AppOpenAd

import android.app.Activity

import rs.core.p

class AppOpenAdOwner() {

    init {
        AdsInitializer.prepare()
        AppContextHolder.prepare()
    }

    var loadTask: AppOpenAdTask? = null

    val ad: AppOpenAd? get() {
        return null
    }

    fun load() {
    }

    fun pause() {
        log("pause")
    }

    fun resume() {
        log("resume")
    }

    fun showAd(activity: Activity, callback: Runnable) {
        callback.run()
    }

    fun dispose() {
    }

    /**
     * Returns early in release builds. Otherwise the message is joined with ", " and the varargs.
     * For example, log("pause") produces "pause, " because an empty vararg joins to an empty
     * string.
     */
    private fun log(message: String, vararg list: Any?) {
        if (!BuildConfig.DEBUG) return
        p(LOG_TAG, message + ", " + list.joinToString())
    }

    companion object {
        const val LOG_TAG = "AppOpenAdOwner"
    }
}

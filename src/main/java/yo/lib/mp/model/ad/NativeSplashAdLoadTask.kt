/*
 * Task that loads one native ad for the splash owner from the owner's current provider, with an
 * optional timeout. doStart starts a one-tick timer if timeoutMs is nonzero, then either creates a
 * loader, passing a NativeSplashAdBuilder for the result and a listener for failure, clicks and
 * closes, or finishes at once if the owner already holds an unshown ad. doFinish detaches and
 * stops the timer.
 */
package yo.lib.mp.model.ad

import app.time.Timer
import analytics.Analytics
import i18n.Localizer
import rs.core.RsError
import rs.core.p
import rs.core.severe
import rs.core.event.ChangeListener
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.lib.mp.ad.AdLoadError
import u2.AdLoader
import ads.RecentItemSource

class NativeSplashAdLoadTask(internal val owner: NativeSplashAdOwner) : Task2() {
    private lateinit  var timeoutTimer: Timer
    @JvmField
    var timeoutMs = 0L
    private var adLoader: AdLoader? = null

    /**
     * Fires once, from Timer(timeoutMs, 1), ending the task with a timeout error and logging
     * result "timeout".
     */
    private val timeoutTick = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            errorFinish(RsError("timeout", Localizer.translate("Error")))
            val props = HashMap<String, String>()
            props.put("result", "timeout")
            Analytics.logEvent("post_splash_interstitial_load", props)
        }
    }

    private var adListener: RecentItemSource = object : RecentItemSource {
        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            // Failures arriving after finish or cancel are ignored.
            if (this@NativeSplashAdLoadTask.isCancelled || this@NativeSplashAdLoadTask.isFinished) {
                return
            }
            severe("Admob.native.onAdFailedToLoad(), errorCode=" + errorCode)
            val error = AdLoadError(errorCode)
            errorFinish(error)
        }

        override fun onAdClicked() {
            owner.onAdClicked()
        }

        override fun onAdClosed() {
            owner.onAdClosed()
        }
    }

    override fun doStart() {
        p("NativeSplashAdLoadTask.doStart()")
        if (timeoutMs != 0L) {
            timeoutTimer = Timer(timeoutMs, 1)
            timeoutTimer.onTick.addListener(timeoutTick)
            timeoutTimer.start()
        }
        // Loads when the owner has no ad or its ad was already shown; currentAdProvider must then
        // be non-null.
        if (!owner.isLoaded() || owner.wasShown) {
            val adProvider = owner.currentAdProvider!!
            val loader = adProvider.createNativeAdLoader(owner.context, owner.id)
            adLoader = loader
            loader.load(NativeSplashAdBuilder(this, adProvider), adListener)
        } else {
            done()
            return
        }
    }

    override fun doCancel() {
    }

    override fun doFinish(e: TaskResult) {
        p("NativeSplashAdLoadTask.doFinish()")
        // Same condition as in doStart, so the timer is touched only when doStart created it.
        if (timeoutMs != 0L) {
            timeoutTimer.onTick.removeListener(timeoutTick)

            timeoutTimer.stop()
        }
    }




}

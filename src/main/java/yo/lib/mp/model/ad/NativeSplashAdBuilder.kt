/*
 * Receives a native ad from the loader started by NativeSplashAdLoadTask and either hands it to
 * the task's owner or destroys it. Only an ad arriving while the task is live and the owner holds
 * none is kept.
 */
package yo.lib.mp.model.ad

import app.util.AdsState
import rs.core.RsError
import rs.core.p
import ads.NativeAd
import ads.StateListener

class NativeSplashAdBuilder internal constructor(
    private val task: NativeSplashAdLoadTask,
    private val adProvider: StateListener
) {

    fun onNativeAdLoaded(nativeAd: NativeAd) {
        p(AdsState.logTag, "onNativeAdLoaded()")
        // An ad already held means a second delivery: the new one is destroyed and the task fails;
        // a cancelled or finished task destroys it silently.
        if (task.owner.ad != null) {
            nativeAd.destroy()
            task.errorFinish(RsError("multiple ad loaded"))
            return
        } else if (task.isCancelled) {
            nativeAd.destroy()
            return
        } else if (task.isFinished) {
            nativeAd.destroy()
            return
        }
        // A disposing owner does not take the ad, but the task still completes through done.
        if (task.owner.isDisposing) {
            nativeAd.destroy()
        } else {
            task.owner.ad = nativeAd
            task.owner.adProvider = adProvider
        }
        task.done()
    }


}

/*
 * Wraps one interstitial ad, created lazily from the primary advertising using the given id. load
 * sets wasLoaded, attaches the shared listener and requests an ad. Before the first load,
 * isLoaded, isLoading and dispose never touch the interstitial, so it is not created. The listener
 * reports loads through onLoadFinish (null on success, an ErrorHolder with the code on failure),
 * and on close dispatches onClosed and loads again.
 */
package yo.lib.mp.model.ad

import app.util.AdsState
import rs.core.event.EventDispatcher
import rs.core.p
import rs.core.severe
import ads.ErrorHolder
import ads.RecentItemSource
import u2.InterstitialAd

open class InterstitialOwner(private val id: String) {
    private var isDisposing = false
    private var isReady = false
    protected var wasLoaded = false
    var onLoadFinish: EventDispatcher<Any?> = EventDispatcher<Any?>()
    var onClosed = EventDispatcher<Any?>()
    /**
     * Created on first access; throws IllegalStateException if no primary advertising is set.
     */
    protected val interstitial: InterstitialAd by lazy {
        val advertising = YoAdvertisingAccess.primaryAdvertising ?: throw IllegalStateException("Required value was null.")

        advertising.createInterstitial(id)
    }
    private val adListener: RecentItemSource = object : RecentItemSource {
        // Loads again right after closing, so another ad is on the way for the next show.
        override fun onAdClosed() {
            this@InterstitialOwner.isReady = false
            onClosed.dispatch(null)
            load()
        }

        // Failures are dispatched even after dispose, unlike successful loads.
        override fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
            severe("Admob.interstitial.onAdFailedToLoad()")
            val error = ErrorHolder()
            error.code = errorCode

            onLoadFinish.dispatch(error)
        }

        override open fun onAdImpression() {
        }

        override fun onAdLoaded() {
            super.onAdLoaded()
            p(AdsState.logTag, "Admob.interstitial.onAdLoaded()")

            // After dispose a successful load is not reported.
            if (this@InterstitialOwner.isDisposing) return

            onLoadFinish.dispatch(null)
        }
    }

    companion object {
        private const val LOCATION_ACCURACY_IN_METERS = 1000.0f
    }

    fun dispose() {
        isDisposing = true

        if (wasLoaded) {
            interstitial.dispose()
        }
    }

    fun isLoaded(): Boolean {
        return if (wasLoaded) {
            interstitial.isLoaded
        } else false
    }

    fun isLoading(): Boolean {
        return if (wasLoaded) {
            interstitial.isLoading
        } else false
    }

    fun load() {
        // Set even while disposing, so dispose and the state queries may touch the interstitial
        // although no load was requested.
        wasLoaded = true
        if (!isDisposing) {
            val yoAdvertising = YoAdvertisingAccess.primaryAdvertising ?: throw IllegalStateException("Required value was null.")

            interstitial.adListener = adListener
            interstitial.loadAd(yoAdvertising.getContext())
        }

    }

}

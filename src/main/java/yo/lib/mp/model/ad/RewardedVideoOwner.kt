/*
 * Base class that loads rewarded video ads by trying providers from a queue in turn, starting from
 * the last good provider stored in AppPreferences. load() asks the current provider to load
 * through the shared adLoadCallback. A failure records the code, notifies onAdLoadError and moves
 * on to the next provider until the queue wraps back to the starting one. After that, a lost
 * connection triggers a reload on the next network change, and internal or network errors arm
 * autoRepeaterToLoad; dispose() removes listeners and stops these pending reloads.
 */
package yo.lib.mp.model.ad

import ads.AdLoadCallback
import ads.RewardedAd
import ads.StateListener
import app.http.transfer.TransferManager as ShowcaseItemSource
import app.util.AdsState
import app.util.AutoRepeater
import rs.core.event.EventDispatcher
import rs.core.event.SignalListener
import rs.core.logMessage
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel

abstract class RewardedVideoOwner(val id: String) {
    /**
     * True while onConnectionChange is registered with the network change signal; load() and
     * dispose() check it to know whether to unregister it.
     */
    var isWaitingForConnectionToLoad = false
    val onAdClosed = EventDispatcher<Any?>()
    val onAdLoaded = EventDispatcher<Any?>()
    val onAdLoadError = EventDispatcher<Any?>()
    val onRewarded = EventDispatcher<Any?>()
    var lastLoadError: Int = 0
        private set
    private val autoRepeaterToLoad = AutoRepeater(::autoRepeatLoad)
    var isLoading = false
        private set
    var isRewarded = false
        protected set
    var rewardedAd: RewardedAd? = null
    val isLoaded: Boolean get() = false

    var startAdProviderIndex: Int = 0
    var currentAdProviderIndex: Int = 0
    /**
     * Built on first access. Both indices stay 0 when the stored id is missing, and the last
     * matching index wins if an id repeats.
     */
    private val adProviderQueue: Array<StateListener> by lazy {
        val result = YoModel.ad.composeAdProviderQueue()
        val rewardedProviders = result.joinToString(",") { it.id }
        if (AppPreferences.getLastRewardedProviders() != rewardedProviders) {
            // the provider set changed, reset the last good rewarded provider
            AppPreferences.setLastRewardedProviders(rewardedProviders)
            AppPreferences.setLastGoodRewardedProviderId(null)
        }
        // start with the last good rewarded provider if it is still in the queue
        val lastGoodRewardedProviderId = AppPreferences.getLastGoodRewardedProviderId()
        for (i in result.size - 1 downTo 0) {
            if (result[i].id == lastGoodRewardedProviderId) {
                startAdProviderIndex = i
                currentAdProviderIndex = i
                break
            }
        }
        result
    }

    val currentAdProvider: StateListener? get() = adProviderQueue[currentAdProviderIndex]

    private var adLoadCallback = object : AdLoadCallback {
        override fun onRewardedAdFailedToLoad(code: Int) {
            log("onRewardedVideoAdFailedToLoad: code=$code")
            lastLoadError = code
            this@RewardedVideoOwner.isLoading = false
            rewardedAd = null
            onAdLoadError.dispatch(null)
            if (!ShowcaseItemSource.isConnected()){
                isWaitingForConnectionToLoad = true
                ShowcaseItemSource.getNetworkChange().add(onConnectionChange)
            } else if (code == 0 || code == 2) {
                if (YoModel.ad.canRequestAds) autoRepeaterToLoad.setActive(true)
            }
            if (code == 0) log("Internal error")
            if (code == 2) log("Network error")
            if (code == 3) log("No fill")
            // failed, load next provider
            currentAdProviderIndex += 1
            // handle looping of the queue
            if (currentAdProviderIndex > adProviderQueue.size - 1) {
                currentAdProviderIndex = 0
            }
            // stop once the queue wrapped around to the start provider
            if (currentAdProviderIndex != startAdProviderIndex) {
                // For example, with two providers starting at 0, a failure moves to 1 and reloads.
                // A second failure wraps to 0, which equals the start index, so no further load is
                // made here.
                if (YoModel.ad.canRequestAds) {
                    load()
                }
            }
        }

        override fun onRewardedAdLoaded() {
            log("onRewardedVideoAdLoaded")
            this@RewardedVideoOwner.isLoading = false
            // Expects rewardedAd to be set by the time the provider reports success; the non-null
            // assertion throws otherwise.
            currentAdProvider!!.onAdLoaded(rewardedAd!!)
        }
    }

    fun dispose() {
        log("dispose")
        onAdClosed.removeAll()
        onAdLoaded.removeAll()
        onAdLoadError.removeAll()
        onRewarded.removeAll()
        if (isWaitingForConnectionToLoad) {
            isWaitingForConnectionToLoad = false
            ShowcaseItemSource.getNetworkChange().remove(onConnectionChange)
        }
        autoRepeaterToLoad.setActive(false)
    }

    fun load() {
        // Both checks throw IllegalStateException. Callers in this class test canRequestAds first,
        // and the failure callback clears isLoading before it calls back in.
        check(YoModel.ad.canRequestAds)
        check(!this.isLoading) { "Attempt to load while loading" }
        if (isWaitingForConnectionToLoad) {
            isWaitingForConnectionToLoad = false
            ShowcaseItemSource.getNetworkChange().remove(onConnectionChange)
        }
        autoRepeaterToLoad.setActive(false)
        isLoading = true
        currentAdProvider!!.loadRewardedAd(adLoadCallback)
    }

    /**
     * Unregisters itself on the first event that finds a connection, then reloads if ads can still
     * be requested; that load() clears the waiting flag.
     */
    val onConnectionChange = object : SignalListener {
        override fun onEvent() {
            if (ShowcaseItemSource.isConnected()) {
                ShowcaseItemSource.getNetworkChange().remove(this)
                if (YoModel.ad.canRequestAds) load()
            }
        }
    }

    /**
     * Called by autoRepeaterToLoad. load() turns the repeater off until a later internal or
     * network error turns it on again.
     */
    private fun autoRepeatLoad() {
        logMessage("RewardedVideoOwner.autoRepeatLoad(), autoRepeater.counter=" + autoRepeaterToLoad.counter)
        load()
    }

    protected fun log(message: String) {
        // Messages are dropped unless AdsState.debugEnabled is set.
        if (!AdsState.debugEnabled) return

        logMessage(LOG_TAG, message)
    }

    fun pause() {
        log("pause")
    }

    fun resume() {
        log("resume")
    }

    companion object {
        const val LOG_TAG = "RewardedVideoOwner"
    }
}

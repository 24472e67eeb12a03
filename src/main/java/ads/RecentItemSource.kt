package ads

/**
 * Hears what happens to a loaded or loading ad (interstitial, native); each event is optional.
 */
interface RecentItemSource {
    fun onAdLoaded() {
    }

    fun onAdFailedToLoad(errorCode: Int, internalMessage: String) {
    }

    fun onAdImpression() {
    }

    fun onAdClicked() {
    }

    fun onAdClosed() {
    }
}

package u2

import ads.RecentItemSource

/**
 * Stand-in for an ad network's interstitial (ad services are not rebuilt): it loads nothing; each
 * load ends at once with a failure, so its owner hears the load finish and shows nothing.
 */
class InterstitialAd(val id: String) {
    var adListener: RecentItemSource? = null
    val isLoaded: Boolean get() = false
    val isLoading: Boolean get() = false

    fun loadAd(context: Any?) {
        adListener?.onAdFailedToLoad(NO_FILL, "no ad network")
    }

    fun dispose() {
        adListener = null
    }

    companion object {
        const val NO_FILL = 3
    }
}

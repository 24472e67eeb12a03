package u2

import ads.RecentItemSource
import yo.lib.mp.model.ad.NativeSplashAdBuilder

/**
 * Stand-in for an ad network's native ad loader (ad services are not rebuilt): it loads nothing;
 * each load ends at once with a failure, so the owner moves on to its next provider.
 */
class AdLoader(val id: String) {
    fun load(builder: NativeSplashAdBuilder, listener: RecentItemSource) {
        listener.onAdFailedToLoad(InterstitialAd.NO_FILL, "no ad network")
    }
}

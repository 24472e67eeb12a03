package ads

import base.RadarRequestApi
import u2.AdLoader
import u2.InterstitialAd

/**
 * An ad provider: one ad network that loads the app's ads. The ad owners keep an array of
 * providers as a queue and try them in order, moving to the next provider when one has no ad.
 */
interface StateListener {
    /**
     * The network's id ("admob", "yandex", "myTarget", ...), remembered as the last good provider.
     */
    val id: String

    /**
     * The provider shows a premium placeholder instead of a network banner.
     */
    val isPremium: Boolean

    /**
     * Loads a rewarded ad and reports to [callback] whether it loaded.
     */
    fun loadRewardedAd(callback: AdLoadCallback)

    /**
     * Told of an ad (rewarded or native) that this provider has loaded.
     */
    fun onAdLoaded(ad: Any)

    /**
     * The ad context this provider loads its ads with.
     */
    fun getContext(): RadarRequestApi

    /**
     * Creates this provider's interstitial for the ad unit [id]; it loads when asked.
     */
    fun createInterstitial(id: String): InterstitialAd

    /**
     * Creates this provider's native ad loader for the ad unit [id].
     */
    fun createNativeAdLoader(context: RadarRequestApi, id: String): AdLoader
}

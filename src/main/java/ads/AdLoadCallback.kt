package ads

/**
 * Hears how a rewarded ad load ended; [onRewardedAdFailedToLoad] gets the network's error code
 * (0 internal error, 2 network error, 3 no fill).
 */
interface AdLoadCallback {
    fun onRewardedAdFailedToLoad(code: Int)

    fun onRewardedAdLoaded()
}

package yo.lib.mp.model.ad

import rs.core.event.EventDispatcher

/**
 * The rewarded video ad with its fallback, the interstitial: a play shows the rewarded video when one has loaded,
 * else the interstitial in its place, and onFinish tells its listeners how the play ended. The ad owners are those of
 * the advertising the host started (YoAdvertisingAccess); with none started, or neither ad loaded, the play ends at
 * once unrewarded. The activity's player (ads.RewardedVideoController) shows the ad.
 */
class RewardedVideoWithFallbackViewModel {
    val onFinish = EventDispatcher<FinishEvent>()

    class FinishEvent(val result: RewardedVideoResult)

    fun start() {
        val ad = YoAdvertisingAccess.advertising
        val video = ad?.rewardedVideoOwner?.takeIf { it.isLoaded }
        val fallback = ad?.interstitialOwner?.takeIf { it.isLoaded() }
        when {
            video != null -> video.onAdClosed.addOnce { finish(if (video.isRewarded) REWARDED else NOT_REWARDED) }
            // the interstitial plays in the video's place, so its close earns the reward
            fallback != null -> fallback.onClosed.addOnce { finish(REWARDED) }
            else -> finish(NOT_REWARDED)
        }
    }

    private fun finish(id: Int) {
        onFinish.dispatch(FinishEvent(RewardedVideoResult(id)))
    }

    /** The playing video follows its screen's pause and resume. */
    fun pause() {
        YoAdvertisingAccess.advertising?.rewardedVideoOwner?.pause()
    }

    fun resume() {
        YoAdvertisingAccess.advertising?.rewardedVideoOwner?.resume()
    }

    companion object {
        private const val REWARDED = 1

        /** The callers treat the ids 2, 5 and 6 alike (no reward); what tells them apart is shown nowhere. */
        private const val NOT_REWARDED = 2

        /** Asks the video's and the fallback's owners to load, those neither loaded nor loading. */
        fun requestAdOwnersToLoad() {
            val ad = YoAdvertisingAccess.advertising ?: return
            if (!ad.canRequestAds) return
            val video = ad.rewardedVideoOwner
            if (!video.isLoaded && !video.isLoading) video.load()
            val fallback = ad.interstitialOwner
            if (!fallback.isLoaded() && !fallback.isLoading()) fallback.load()
        }
    }
}

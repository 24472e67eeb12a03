package yo.lib.mp.model.ad

import rs.core.event.EventDispatcher

/**
 * Stand-in for the rewarded video ad with its interstitial fallback: no ad SDK is in the build, so
 * no ad owner is asked to load and no video plays; onFinish tells the result of a play to its
 * listeners.
 */
class RewardedVideoWithFallbackViewModel {
    val onFinish = EventDispatcher<FinishEvent>()

    class FinishEvent(val result: RewardedVideoResult)

    /** The playing ad follows its screen's pause and resume: none plays here, so nothing changes. */
    fun pause() {
    }

    fun resume() {
    }

    companion object {
        fun requestAdOwnersToLoad() {
        }
    }
}

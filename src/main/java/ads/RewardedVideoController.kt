package ads

import android.app.Activity
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

/**
 * Stand-in for the activity's rewarded video player (no ad SDK is in the build, README): it holds
 * the ad's view model; no video loads, so start() shows nothing and onFinish never fires.
 */
class RewardedVideoController(val activity: Activity) {
    private val viewModel = RewardedVideoWithFallbackViewModel()

    fun getViewModel(): RewardedVideoWithFallbackViewModel = viewModel

    fun start() {
    }

    fun dispose() {
    }
}

package ads

import android.app.Activity
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

/**
 * Stand-in for the activity's rewarded video player (no ad SDK is in the build, README): it holds
 * the ad's view model and starts its play; no ad loads here, so the play ends at once unrewarded
 * and the player shows nothing.
 */
class RewardedVideoController(val activity: Activity) {
    private val viewModel = RewardedVideoWithFallbackViewModel()

    fun getViewModel(): RewardedVideoWithFallbackViewModel = viewModel

    fun start() {
        viewModel.start()
    }

    fun dispose() {
    }
}

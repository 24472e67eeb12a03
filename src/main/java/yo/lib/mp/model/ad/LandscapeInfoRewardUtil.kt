package yo.lib.mp.model.ad

import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * A landscape's trial after a rewarded video (LandscapeTrialHandler, the landscape card). What a
 * watched video grants is shown nowhere in the code (README), so it grants nothing: the trial
 * stays as it is. No ad SDK is in the build, so no video is watched anyway.
 */
object LandscapeInfoRewardUtil {
    @JvmStatic
    fun updateTrialModeAfterRewardedVideo(info: LandscapeInfo, wasAdWatched: Boolean) {
    }
}

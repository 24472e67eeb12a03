/*
 * Handles a single finish of a rewarded video. It unregisters itself, passes the result to the
 * fragment's view model, disposes the controller and clears the fragment's rewarded video.
 */
package yo.landscape.card

import ads.RewardedVideoController as RewardedVideoHost
import rs.core.event.ChangeListener
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel

class RewardedVideoFinishListener(
  private val controller: RewardedVideoHost,
  private val fragment: LandscapeCardFragment,
) : ChangeListener<RewardedVideoWithFallbackViewModel.FinishEvent> {
  override fun onEvent(value: RewardedVideoWithFallbackViewModel.FinishEvent) {
    onFinish(value)
  }

  fun onFinish(value: RewardedVideoWithFallbackViewModel.FinishEvent) {
    // The listener removes itself first, so later finish events from the same view model no longer
    // reach it.
    controller.getViewModel().onFinish.remove(this)
    // If the view model is null this throws before the result is delivered or the controller is
    // disposed, even though the listener is already removed.
    val model = LandscapeCardFragment.viewModelOf(fragment)
      ?: throw UninitializedPropertyAccessException("lateinit property viewModel has not been initialized")
    model.onRewardedVideoFinished(value.result)
    controller.dispose()
    LandscapeCardFragment.setRewardedVideo(fragment, null)
  }
}

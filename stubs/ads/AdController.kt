package ads

import app.task2.AppWindow

/**
 * Stand-in: the window's ad controller, started once the landscape is shown while ads are paused
 * (AndroidWindow.adController2). No ad SDK is in the build, so it starts nothing.
 */
class AdController(@Suppress("UNUSED_PARAMETER") window: AppWindow) {
    fun start() {
    }

    /** The TV screen skips the ad that plays (TvRootFragment): none plays. */
    fun skip() {
    }
}

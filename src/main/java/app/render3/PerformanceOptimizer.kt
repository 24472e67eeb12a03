/*
 * Checks device capability on the calling thread, then posts to the thread controller a step that
 * switches the low power option off when it is on and the device is not capable. Nothing runs when
 * optimization is unsupported or disabled.
 */
package app.render3

import android.os.Build
import gpu.GpuInfo
import config.FeatureFlags
import app.util.Clock
import yo.core.options.AppOptions

object PerformanceOptimizer {
  /**
   * Android below API 24 is never capable; if the screen's longer side is at least 1400, a known
   * GPU scoring under 3.0 fails, while a null GPU passes.
   */
  private fun isDeviceCapable(): Boolean {
    val isOldAndroid = FeatureFlags.isAndroid() && FeatureFlags.sdkInt() < Build.VERSION_CODES.N
    val isLargeScreen: Boolean = Math.max(FeatureFlags.screenWidth, FeatureFlags.screenHeight) >= 1400
    if (isLargeScreen) {
      // Large screens need a sufficiently strong GPU
      val gpuInfo = GpuInfo.current()
      if (gpuInfo != null && gpuInfo.getScore() < 3.0f) {
        return false
      }
    }
    return !isOldAndroid
  }

  private fun applyLowPowerOption(isCapable: Boolean) {
    if (AppOptions.isLowPowerEnabled() && !isCapable) {
      AppOptions.setLowPowerEnabled(false)
    }
  }

  fun scheduleOptionUpdate() {
    if (!FeatureFlags.isOptimizable()) return
    if (!FeatureFlags.isOptimizationEnabled()) return

    val isCapable = isDeviceCapable()
    Clock.threadController().post {
      applyLowPowerOption(isCapable)
    }
  }
}

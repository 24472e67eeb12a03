/*
 * Adds Android-specific lines to the debug info and summary that DebugInfoBase builds.
 * buildExtraInfo returns newline-terminated key=value lines about screen size class, TV detection
 * and UI mode. buildExtraSummary returns a string of space-prefixed flags. Both read the activity
 * through the window's fragment, which must be attached or requireActivity throws.
 */
package app.startup

import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import app.background.AppHost
import debug.Assert
import app.alarm.NotificationOptions
import a2.DeviceFlags
import app.task2.DebugInfoBase

class DebugInfoProvider (private val awin: AndroidWindow) : DebugInfoBase(awin) {

    private fun getHostActivity(): Activity {
        return awin.fragment.requireActivity()
    }

    override fun buildExtraInfo(): String {
        var result = ""
        // Masking screenLayout keeps only the size class, e.g. 2 for a normal-size screen and 4
        // for an extra-large one.
        result += "screenLayoutSize=" + (getHostActivity().resources.configuration.screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) + "\n"
        result += "DeviceProfile.isTv=" + DeviceFlags.isTv + "\n"
        result += "RsAndroidUtil.isTv="  + config.FeatureFlags.isTv() + "\n"
        val uiModeManager = awin.context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        result += "uiModeManager.currentModeType=" + uiModeManager.currentModeType + "\n"
        return result
    }
    override fun buildExtraSummary(): String {
        var result = ""
        // Each flag gets a leading space; an SD screen with temperature notifications off and
        // active clients gives " SD !t w".
        if (Assert.isSdScreen(getHostActivity())) {
            result += " SD"
        }
        if (!NotificationOptions.isEnabled2 || !NotificationOptions.temperatureOptions.isEnabled) {
            result += " !t"
        }
        if (AppHost.hasActiveClients()) {
            result += " w"
        }
        return result
    }
}

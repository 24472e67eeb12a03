/*
 * Asks for background location when the app shows location on widgets or wallpaper but lacks that
 * permission, at most once every 48 hours. canShowLocationGuide makes the decision, and
 * onTimerLaunched starts a LocationWizard. The wizard's finish signal stores the show-again choice
 * and dismisses the guide.
 */
package app.guide

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.background.AppHost
import app.background.LocationWizard
import i18n.Localizer
import time.TimeUtils
import tutorial.TimedGuide
import yo.core.options.AppOptions
import rs.core.event.SignalListener

class LocationGuide(host: AndroidGuideChain) : TimedGuide(host) {
    private var wizard: LocationWizard? = null
    /**
     * The wizard's showAgain choice becomes the enabled flag that canShowLocationGuide checks, so
     * declining it stops further prompts.
     */
    private val callback = SignalListener {
        val options = AppOptions.getBackgroundLocationOptions()
        options.setEnabled(checkNotNull(wizard).showAgain)
        wizard = null
        if (!cancelled) {
            dismiss()
        }
    }

    protected override fun onTimerLaunched() {
        val wizard = LocationWizard(
            (host as AndroidGuideChain).getMainFragment().getPermissionController(),
            2
        )
        val homeScreen = AppHost
        val hasMainLocation = homeScreen.weatherPanel.findHomeController() != null
        val hasWallpaper = homeScreen.hasActiveClients()
        // Widgets win when both exist. canShowLocationGuide requires one of them, so the throw
        // needs that state to change between the check and the launch.
        val message =
            if (hasMainLocation) Localizer.translate("YoWindow widgets are not able to display your current location.") else if (hasWallpaper) Localizer.translate(
                "YoWindow Wallpaper is not able to display your current location."
            ) else throw IllegalStateException("no wallpaper or widgets found")
        wizard.setMessage(message)
        wizard.setDismissible(true)
        wizard.onFinish.add(callback)
        val now = TimeUtils.now()
        AppOptions.getBackgroundLocationOptions().setLastShownTime(now)
        // The wizard is stored before start() so that a finish signal raised at once still finds
        // it in the callback.
        this.wizard = wizard
        wizard.start()
    }

    protected override fun onBeforeFinish() {
        super.onBeforeFinish()
        // Only a cancelled guide disposes the wizard; a normal finish has already cleared it in
        // the callback.
        if (cancelled) {
            val wizard = wizard
            wizard?.dispose()
            this.wizard = null
        }
    }

    companion object {
        fun canShowLocationGuide(activity: Activity): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return false
            }
            if (ContextCompat.checkSelfPermission(
                    activity,
                    "android.permission.ACCESS_BACKGROUND_LOCATION"
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Once the permission is granted, the stored time is reset to 0L.
                AppOptions.getBackgroundLocationOptions().setLastShownTime(0L)
                return false
            }
            if (!AppOptions.getBackgroundLocationOptions().isEnabled()) {
                return false
            }
            val now = TimeUtils.now()
            val lastCheckTime = AppOptions.getBackgroundLocationOptions().getLastShownTime()
            if (!TimeUtils.isUnset(lastCheckTime)) {
                val period = now - lastCheckTime
                // 48 * 3600 * 1000 = 172,800,000 ms; for example, a prompt last shown 40 hours ago
                // returns false, and one shown 50 hours ago goes on.
                if (period < 48 * 3600 * 1000L) {
                    return false
                }
            }
            val homeScreen = AppHost
            val hasMainLocation = homeScreen.weatherPanel.findHomeController() != null
            val hasWallpaper = homeScreen.hasActiveClients()
            return if (!homeScreen.model.locationManager.isGeoActive() || !(hasWallpaper
                        || hasMainLocation)
            ) {
                return false
            } else true
        }
    }
}

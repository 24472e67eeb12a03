package app.guide

import android.Manifest
import android.content.pm.PackageManager
import app.permission2.ResultHandler
import app.promo.PromoBase
import app.util.AppContextHolder
import app.util.GuideGate
import app.store.CoreModel
import app.background.AppHost
import app.ui.dialog.NotificationPermissionDialog
import debug.Assert
import i18n.Localizer
import android.os.Build
import android.text.SpannableStringBuilder
import tutorial.TimedGuide
import yo.core.options.AppOptions

/**
 * Guide to ask notification post permission on Android 13+.
 */
class NotificationPermissionGuide(controller: AndroidGuideController) : TimedGuide(controller) {
    /**
     * Set in onTimerLaunched and started only from onFinished, after the guide has ended.
     */
    private var prompt: PromoBase? = null

    init {
        autoLaunch = true
    }

    private val permissionCallback = object : ResultHandler() {
        override fun handleResult(grantResults: IntArray) {
            // Android delivers an empty result array when the request is interrupted; the guide
            // then finishes without recording a request.
            if (grantResults.isEmpty()) {
                finish()
                return
            }
            val result = grantResults[0]
            // Recorded for both grant and denial, before the result is checked.
            AppOptions.setPermissionRequested(true)
            AppHost.ongoingNotificationService?.onPermissionGranted()
            // Only a denial opens the settings dialog; the guide finishes in both cases.
            if (result == PackageManager.PERMISSION_DENIED) {
                // Permission denied
                showOpenSettingsDialog()
            }
            finish()
        }
    }

    /**
     * Called when the notification prompt is dismissed. Counts the prompt if its cooldown is over,
     * then requests the permission or finishes the guide.
     */
    private fun handlePromptClick(promo: PromoBase, guide: NotificationPermissionGuide) {
        // A dismissal is counted only once per cooldown period.
        if (promo.isCooldownOver()) AppOptions.promptCount++
        if (promo.isStarted()) {
            guide.requestNotificationPermission()
        } else {
            guide.finish()
        }
    }

    override fun onTimerLaunched() {
        val promo = window.nativeUi.createPromo()
        promo.setSubtitle(Localizer.localize("Temperature in Status Bar"))
        val hint = SpannableStringBuilder().also {
            it.append(Localizer.localize("Allow YoWindow to show notifications"))
        }
        promo.setHint(hint)
        promo.setNote(Localizer.localize("Required to display the current temperature in the Status Bar"))
        promo.setStatusText(Localizer.localize("Next"))
        promo.setTag("temperature_status")
        val guide = this
        // The guide ends once the card is up (which starts the card), so that Next asks.
        promo.setOnShown { finish() }
        promo.setOnDismissed { handlePromptClick(promo, guide) }
        promo.render()
        prompt = promo
    }

    fun requestNotificationPermission() {
        (host as AndroidGuideController).getMainFragment().permissionUiController.requestWithCallback(
            1,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            permissionCallback
        )
    }

    private fun showOpenSettingsDialog() {
        val activity = (host as AndroidGuideController).getMainFragment().requireActivity()
        NotificationPermissionDialog(activity).show()
    }

    override fun onFinished() {
        // Null when the timer never launched, so no promo starts.
        prompt?.start()
    }

    companion object NotificationPromptHelper {

        /**
         * Returns false below Android 13 (TIRAMISU), when privacy is not allowed, when
         * notifications are already enabled, or when the prompt is disabled.
         */
        fun canShowNotificationPrompt(): Boolean {
            val currentSdkVersion = Build.VERSION.SDK_INT
            if (currentSdkVersion < Build.VERSION_CODES.TIRAMISU) return false
            if (!CoreModel.isPrivacyAllowed()) return false
            val context = AppContextHolder.getContext()
            if (Assert.areNotificationsEnabled(context)) return false
            if (AppOptions.isNotificationPromptDisabled()) return false

            // Check if the prompt should be shown based on the prompt count
            val shouldShowPrompt = GuideGate.isDue(AppOptions.promptCount)

            // If it's not time to show the prompt, skip it
            if (!shouldShowPrompt) {
                // just increment the counter
                AppOptions.promptCount++
                return false
            }

            return true
        }

    }
}

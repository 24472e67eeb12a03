/*
 * Acts on an intent opened from a notification. It logs an analytics event and then takes at most
 * one action, in priority order. If the intent carries a versionCode newer than the app's, an
 * update dialog is shown. Otherwise a "landscape" extra shows an open dialog, and the id extra
 * selects a tooltip, a sale guide, an egg-hunt screen or a browser URL. Each guide is started with
 * autoLaunch set, through the window's guide controller.
 */
package app.navigation

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import analytics.Analytics
import i18n.Localizer
import logging.Logger
import debug.Assert
import tutorial.EggHuntWelcomeScreen
import tutorial.LaunchGuide
import tutorial.PhotoLandscapeTooltip
import app.guide.AndroidGuideController
import yo.lib.mp.model.YoModel

class NotificationHandler(private val mobileFragment: MainFragment) {
    fun handleIntent(intent: Intent) {
        val title = intent.getStringExtra(IntentExtras.KEY_TITLE)
        val message = intent.getStringExtra(IntentExtras.KEY_MESSAGE)
        val id = intent.getStringExtra(IntentExtras.KEY_ID)

        // Logged for every intent; the "id" param is added only when the extra is present,
        // otherwise an empty map is sent.
        run {
            val analytics = Analytics
            val HashMap = HashMap<String, String>()
            if (id != null) HashMap.put("id", id)
            val params: Map<String, String>? = HashMap
            analytics.logEvent("notifications", params)
        }

        var actualVersionCode = -1
        // The default -1 means the extra is absent; a NumberFormatException is logged and treated
        // the same way.
        try {
            actualVersionCode = intent.getIntExtra("versionCode", -1)
        } catch (e: NumberFormatException) {
            actualVersionCode = -1
            Logger.logException(e)
        }

        var updateRequired = false
        if (actualVersionCode != -1) {
            val host = mobileFragment.requireActivity()
            val versionCode = config.FeatureFlags.getVersionCode()
            // Example: with an app versionCode of 100, an extra of 101 requires an update, while
            // 100 or lower does not.
            updateRequired = versionCode < actualVersionCode
        }

        // The cast throws ClassCastException unless the window's guide controller is an
        // AndroidGuideController.
        val controller = mobileFragment.win.getGuideController() as AndroidGuideController
        if (updateRequired) {
            controller.showUpdateDialog(title)
            return
        }

        val landscapeId = intent.getStringExtra("landscape")
        if (landscapeId != null) {
            controller.showOpenDialog(title, message, landscapeId)
            return
        }

        // Without an id, only the update and landscape cases above can act.
        if (id == null) {
            return
        }

        if (Assert.isEqual(id, "photoLandscape")) {
            val guide = PhotoLandscapeTooltip(controller)
            guide.autoLaunch = true
            guide.start()
            return
        }

        val yoModel = YoModel
        val licenseManager = yoModel.licenseManager
        // The sale guide is shown only to free users who have not tried the introductory
        // subscription and for whom isTemporaryUnlimitedUnableToPayRu is false.
        if (Assert.isEqual(id, "sale")) {
            if (!licenseManager.isFree) {
                return
            }

            val billingModel = yoModel.billingModel
            if (billingModel.hasUserTriedIntroductorySubscription) {
                return
            }

            val isTremorUnavailableInCurrentRuRegion = licenseManager.isTemporaryUnlimitedUnableToPayRu
            if (isTremorUnavailableInCurrentRuRegion) {
                return
            }

            val guide = LaunchGuide(controller)
            guide.autoLaunch = true
            guide.start()
        } else if (Assert.isEqual(id, "easterEggHunt")) {
            val chest = EggHuntWelcomeScreen(controller)
            chest.autoLaunch = true
            chest.start()
        } else {
            if (Assert.isEqual(id, "url")) {
                val url = intent.getStringExtra("url")
                if (url != null) {
                    val target = mobileFragment.requireActivity()
                    // If no activity can open the URL, an "Error" toast is shown; other failures
                    // are only logged. Unknown ids and a missing url extra do nothing.
                    val browserIntent = Intent("android.intent.action.VIEW", Uri.parse(url))
                    try {
                        target.startActivity(browserIntent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(target, Localizer.translate("Error"), Toast.LENGTH_SHORT)
                            .show()
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }
                }
            }
        }
    }

    companion object
}

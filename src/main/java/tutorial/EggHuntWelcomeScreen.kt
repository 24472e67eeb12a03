package tutorial

import i18n.Localizer as I18n
import analytics.Analytics
import java.util.HashMap

class EggHuntWelcomeScreen(host: GuideController) : TimedGuide(host) {
    override fun onTimerLaunched() {
        val params = HashMap<String, String>()
        params.put("action", "welcome")
        Analytics.logEvent("eggHunt", params)

        val button = host.window.nativeUi.createPromo()
        button.setSubtitle(I18n.translate("Easter egg hunt"))

        // The count fills the {0} placeholder in the hint text.
        val itemCount = 16.toString()
        val hint = I18n.format("Try to find {0} eggs we have hidden in YoWindow", itemCount)
        button.setHint(hint)
        button.setStatusText(I18n.translate("Start"))
        button.setTag("egg_hunt_welcome")

        // The guide finishes as soon as the card appears, not when the card is dismissed.
        button.setOnShown { finish() }

        button.setOnDismissed {
            // The welcome counts as seen only if the card was actually displayed before it was
            // dismissed.
            // The hunt lives on the GL thread (its badge listens there), so it is told there.
            if (button.wasShown()) host.window.glThreadController.post {
                val item = host.window.glView.screen
                item.landscapeContext.eggHuntModel.setWelcomeSeen(true)
            }
        }

        button.render()
    }
}

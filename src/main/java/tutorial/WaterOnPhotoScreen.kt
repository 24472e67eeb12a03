package tutorial

import i18n.I18n
import analytics.Analytics
import yo.core.options.AppOptions as GeneralOptions

class WaterOnPhotoScreen(host: GuideController) : ButtonGuide(host) {
    init {
        card.setSubtitle(I18n.translate("Water on photos is moving now!"))
        card.setHint(I18n.translate("The waves reflect the actual wind speed"))
        card.setStatusText(I18n.translate("Try"))
        card.setTag("venice_water")
    }

    override fun onFirstAction() {
        // The landscape page is opened through the thread controller's ticker rather than directly
        // inside the action callback.
        host.window.threadController.runTicker {
            host.window.openUrl("http://landscape.example/l/2544", false)
        }
    }

    override fun onThirdAction() {
        // Ignored once the guide has stopped running, so finish() is not reached again.
        if (!isRunning) return

        finish()
    }

    override fun onBeforeFinish() {
        // The feature is marked seen and tracked only when the card was displayed.
        if (card.wasShown()) {
            GeneralOptions.markFeatureSeen("waterOnPhoto")
            Analytics.logEvent("water_on_photo_seen", null)
        }
    }
}

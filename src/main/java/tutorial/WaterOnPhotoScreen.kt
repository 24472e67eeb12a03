package tutorial

import i18n.Localizer as I18n
import app.util.Clock
import analytics.Analytics
import yo.core.options.AppOptions as GeneralOptions

class WaterOnPhotoScreen(host: GuideController) : ButtonGuide(host) {
    init {
        getButtons().setSubtitle(I18n.translate("Water on photos is moving now!"))
        getButtons().setMessage(I18n.translate("The waves reflect the actual wind speed"))
        getButtons().setButtonText(I18n.translate("Try"))
        getButtons().setId("venice_water")
    }

    override fun onFirstAction() {
        // The landscape page is opened through the thread controller's ticker rather than directly
        // inside the action callback.
        Clock.threadController().post {
            host.window.nativeUi.openLink("http://landscape.example/l/2544")
        }
    }

    /** This card's action runs in onFirstAction; its button adds none. */
    override fun onSecondAction() {
    }

    override fun onThirdAction() {
        // Ignored once the guide has stopped running, so finish() is not reached again.
        if (!active) return

        finish()
    }

    override fun onBeforeFinish() {
        // The feature is marked seen and tracked only when the card was displayed.
        if (getButtons().isShown()) {
            GeneralOptions.markFeatureSeen("waterOnPhoto")
            Analytics.logEvent("water_on_photo_seen", null)
        }
    }
}

/*
 * Shows a promo card about moving water on photos. The second action opens a landscape, and the
 * third finishes the guide while it is active. Finishing marks the feature seen and logs analytics
 * only if the card was actually shown, so an unseen card can be offered again.
 */
package tutorial

import i18n.Localizer as I18n
import analytics.Analytics
import yo.core.options.AppOptions as GeneralOptions

class WaterOnPhotoScreen(host: GuideController) : ButtonGuide(host) {
    init {
        getButtons().setSubtitle(I18n.translate("Water on photos is moving now!"))
        getButtons().setMessage(I18n.translate("The waves reflect the actual wind speed"))
        getButtons().setButtonText(I18n.translate("Try"))
        getButtons().setId("venice_water")
    }

    /** Its showing adds nothing: the feature is marked seen when the guide finishes. */
    override fun onFirstAction() {
    }

    /** "Try" opens the landscape in the window. */
    override fun onSecondAction() {
        // The landscape is opened from the GL thread's queue instead of the thread that handles
        // the button.
        host.window.glThreadController.post {
            host.window.openLandscape("http://landscape.example/l/2544", false)
        }
    }

    override fun onThirdAction() {
        if (!active) return

        finish()
    }

    override fun onBeforeFinish() {
        if (getButtons().isShown()) {
            GeneralOptions.markFeatureSeen("waterOnPhoto")
            Analytics.logEvent("water_on_photo_seen", null)
        }
    }
}

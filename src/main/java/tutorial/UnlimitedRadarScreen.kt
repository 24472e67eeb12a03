/*
 * Shows a promo card announcing the free weather map, and its first action starts a
 * RadarButtonGuide with autoLaunch set. The third action finishes the guide. Finishing marks the
 * feature seen and logs analytics only if the card was actually shown.
 */
package tutorial

import i18n.Localizer as I18n
import analytics.Analytics
import server.ServerConfig
import yo.core.options.AppOptions as GeneralOptions

class UnlimitedRadarScreen(host: GuideController) : ButtonGuide(host) {
    init {
        getButtons().setSubtitle(I18n.translate("Weather map is free now"))
        getButtons().setMessage(I18n.translate("See where rain and clouds are moving.") + " " + I18n.translate("No limits!"))
        getButtons().setButtonText(I18n.translate("Next"))
        getButtons().setId("radar_preview")
        getButtons().setImageUrl("http://" + ServerConfig.getRootDomain() + "/img/forever/radar_preview", "ru")
    }

    override fun onFirstAction() {
        val tooltip = RadarButtonGuide(window.getGuideController())
        tooltip.autoLaunch = true
        window.getGuideController().startGuide(tooltip)
    }

    /** This card's action runs in onFirstAction; its button adds none. */
    override fun onSecondAction() {
    }

    override fun onThirdAction() {
        // Once the guide is no longer active, a late third action does nothing.
        if (!active) return

        finish()
    }

    override fun onBeforeFinish() {
        if (getButtons().isShown()) {
            GeneralOptions.markFeatureSeen("unlimitedRadar")
            Analytics.logEvent("unlimited_radar_seen", null)
        }
    }
}

package tutorial

import i18n.I18n
import analytics.Analytics
import server.ServerConfig
import yo.core.options.AppOptions as GeneralOptions

class UnlimitedRadarScreen(host: GuideController) : ButtonGuide(host) {
    init {
        card.setSubtitle(I18n.translate("Weather map is free now"))
        card.setHint(I18n.translate("See where rain and clouds are moving.") + " " + I18n.translate("No limits!"))
        card.setStatusText(I18n.translate("Next"))
        card.setTag("radar_preview")
        card.setLabels("http://" + ServerConfig.getStaticHost() + "/img/forever/radar_preview", "ru")
    }

    override fun onFirstAction() {
        // Hands over to the radar button guide, marked as a follow-up of this card.
        val tooltip = RadarButtonGuide(getWindow().getGuideController())
        tooltip.isFollowUp = true
        getWindow().getGuideController().runGuide(tooltip)
    }

    override fun onThirdAction() {
        // Ignored once the guide has stopped running, so finish() is not reached again.
        if (!isRunning) return

        finish()
    }

    override fun onBeforeFinish() {
        // The feature is marked seen and tracked only when the card was displayed.
        if (card.wasShown()) {
            GeneralOptions.markFeatureSeen("unlimitedRadar")
            Analytics.logEvent("unlimited_radar_seen", null)
        }
    }
}

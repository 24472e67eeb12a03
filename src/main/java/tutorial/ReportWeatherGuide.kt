package tutorial

import app.util.GuideGate
import rs.lib.mp.pixi.DisplayObject
import config.FeatureFlags
import i18n.Localizer
import yo.core.options.AppOptions

class ReportWeatherGuide(host: GuideController) : AnchoredTooltipTask(host) {
    init {
        setAnalyticsEvent("ugc_weather_button_guide_launch")
        text = Localizer.translate("Fix Weather")
        setHint("reportWeatherButton")
    }

    override fun getAnchor(): DisplayObject {
        return this.overlay.getReportWeatherButton()
    }

    override fun onBeforeFinish() {
        super.onBeforeFinish()
        // The count rises only if the tooltip was really shown.
        if (wasShown()) {
            AppOptions.setReportWeatherGuideCount(AppOptions.getReportWeatherGuideCount() + 1)
        }
    }

    companion object {
        fun canShow(): Boolean {
            if (!FeatureFlags.isWeatherReportEnabled()) return false
            if (AppOptions.isFeatureSeen("reportWeatherButton")) return false
            // A check that is not yet due still raises the count, which moves it toward the next
            // showing.
            return if (GuideGate.isDue(AppOptions.getReportWeatherGuideCount())) {
                true
            } else {
                AppOptions.setReportWeatherGuideCount(AppOptions.getReportWeatherGuideCount() + 1)
                false
            }
        }
    }
}

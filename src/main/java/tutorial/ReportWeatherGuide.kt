/*
 * Tooltip guide anchored at the report-weather button with the text "Fix Weather"; a shown run
 * adds one to the stored report-weather guide count on finish.
 */
package tutorial

import app.util.GuideGate
import app.ui.control.RsButton
import config.FeatureFlags
import i18n.Localizer
import yo.core.options.AppOptions

class ReportWeatherGuide(host: GuideController) : AnchoredTooltipTask(host) {
    init {
        analyticsEvent = "ugc_weather_button_guide_launch"
        text = Localizer.translate("Fix Weather")
        hint = "reportWeatherButton"
    }

    override fun anchorButton(): RsButton {
        return getOverlay().reportWeatherButton
    }

    override fun onBeforeFinish() {
        super.onBeforeFinish()
        if (shown) {
            AppOptions.setReportWeatherGuideCount(AppOptions.getReportWeatherGuideCount() + 1)
        }
    }

    companion object {
        fun canShow(): Boolean {
            if (!FeatureFlags.isWeatherReportEnabled()) return false
            if (AppOptions.isFeatureSeen("reportWeatherButton")) return false
            // canShow returns false when the flag is off or the button was seen. When the gate is
            // not due, the count still rises by one.
            return if (GuideGate.isDue(AppOptions.getReportWeatherGuideCount())) {
                true
            } else {
                AppOptions.setReportWeatherGuideCount(AppOptions.getReportWeatherGuideCount() + 1)
                false
            }
        }
    }
}

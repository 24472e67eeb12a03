/*
 * Banner offering any landscape for free: its action opens the landscape organizer, and close
 * dismisses the guide while it is active. The shown callback, only when the banner is visible,
 * marks the offer as made and logs an analytics event.
 */
package tutorial

import analytics.Analytics
import i18n.Localizer
import yo.core.options.AppOptions

class OpenAnyLandscapeGuide(host: GuideController) : ButtonGuide(host) {
    init {
        getButtons().setTitle(Localizer.translate("Open any landscape for free"))
        getButtons().setSubtitle(null)
        getButtons().setButtonText(Localizer.translate("Select a landscape"))
        getButtons().setId("open_any_landscape")
    }

    override fun onSecondAction() {
        host.window.openLandscapeOrganizer()
    }

    override fun onThirdAction() {
        if (!active) return
        dismiss()
    }

    override fun onFirstAction() {
        if (getButtons().isVisible) {
            AppOptions.setOpenAnyLandscapeOffered(true)
            Analytics.logEvent("open_any_landscape_offered", null)
        }
    }
}

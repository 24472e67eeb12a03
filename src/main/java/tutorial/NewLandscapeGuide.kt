/*
 * Offers a new landscape in the banner from ButtonGuide, titled with the landscape's translated
 * manifest name. Its action selects that landscape, close dismisses the guide, and the shown
 * callback records the feature as seen and logs it.
 */
package tutorial

import analytics.Analytics
import i18n.Localizer
import yo.core.options.AppOptions
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class NewLandscapeGuide(host: GuideController, private val landscapeId: String, bannerId: String?) : ButtonGuide(host) {
    /**
     * Defaults to the landscape id until setFeatureId replaces it.
     */
    private var featureId: String = landscapeId

    init {
        getButtons().setId(bannerId)
        val name = LandscapeInfoCollection.get(landscapeId).manifest.name
        // A landscape whose manifest has no name stops construction with an exception.
        if (name == null) {
            throw IllegalStateException("Required value was null.")
        }
        getButtons().setTitle(Localizer.translate(name))
        getButtons().setSubtitle(Localizer.translate("New landscape"))
        getButtons().setButtonText(Localizer.translate("Open"))
    }

    override fun onSecondAction() {
        this.host.window.selectLandscape(this.landscapeId, false)
    }

    override fun onThirdAction() {
        if (active) {
            dismiss()
        }
    }

    override fun onFirstAction() {
        // Seen is recorded only if the banner is visible when the shown callback fires.
        if (getButtons().isVisible) {
            AppOptions.markFeatureSeen(featureId)
            val map = HashMap<String, Any?>()
            map.put("featureId", featureId)
            Analytics.logEvent("new_landscape_offered", map.mapValues { it.value.toString() })
        }
    }

    fun setFeatureId(y: String) {
        this.featureId = y
    }
}

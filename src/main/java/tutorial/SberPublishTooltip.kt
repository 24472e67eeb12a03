/*
 * Sets up a button-dialog guide in its constructor: title, message, image name, an image URL on
 * the current host, and a positive button whose label depends on whether remote config returns a
 * publish URL. The first action marks the guide shown and logs a seen event only if the dialog is
 * showing, the second opens the URL when present, and the third dismisses the guide while active.
 */
package tutorial

import i18n.Localizer
import config.FeatureFlags
import app.store.CoreModel
import analytics.Analytics
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

class SberPublishTooltip(host: GuideController) : ButtonGuide(host) {

    init {

        getButtons().setTitle("Сбер версия")
        getButtons().setMessage("Качайте YoWindow для Сбер Бокс и Сбер Портал! Бесплатно и без рекламы.")
        getButtons().setPositiveButtonText("OK")
        getButtons().setImageName("sber_gradient")
        
        getButtons().setImageUrl("https://${CoreModel.getCurrentHost()}/img/forever/sber_publish", "ru")
        // Replaces the label set above: a null URL keeps the OK label, otherwise the label becomes
        // Open.
        getButtons().setPositiveButtonText(if (this.sberPublishUrl == null) Localizer.translate("OK") else Localizer.translate("Open"))
    }

    val sberPublishUrl: String?
        get() = YoModel.remoteConfig.getString("sber_publish_url")

    override fun onSecondAction() {        
        sberPublishUrl?.let {            
                FeatureFlags.openUrl(it)            
        }
    }

    override fun onThirdAction() {
        if (!active) {
            return
        }        
        dismiss()                
    }

    override fun onFirstAction() {
        if (getButtons().isShown()) {
            AppOptions.markGuideShown("sberPublish")
            Analytics.logEvent("sber_publish_seen", null)
        }
    }
}

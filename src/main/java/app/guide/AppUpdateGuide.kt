/*
 * Runs an in-app update session when a newer release is configured whose version has not been
 * offered yet. It then records that version so the offer is not repeated: needsUpdate returns true
 * only while the recorded offer differs from the configured release.
 */
package app.guide

import app.store.CoreModel
import rs.core.RsError
import rs.core.log
import tutorial.TimedGuide
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel

class AppUpdateGuide(host: AndroidGuideChain) : TimedGuide(host) {
    override fun onTimerLaunched() {
        val controller = (host as AndroidGuideChain).getMainFragment().getUpdateController()
        // The chain checked the controller when it chose this guide, and this line throws if the
        // controller has since become null.
        if (controller == null) throw IllegalStateException("Required value was null.")
        controller.startUpdateSession(
            0,
            UpdateSessionCallback()
        )
    }

    private inner class UpdateSessionCallback : (RsError?) -> Unit {
        override fun invoke(e: RsError?) {
            log("FlexibleAppUpdateGuide.UpdateSessionCallback(), error=" + e + ", myIsCancelled=" + cancelled)
            // A null error also passes here; only "tryAgain" leaves the offer unrecorded. For
            // example, with config 1400 and a stored offer of 1390, needsUpdate is true; a session
            // ending without tryAgain stores 1400, and needsUpdate stays false until the config
            // changes.
            if (e?.getId() != "tryAgain") {
                val remoteConfig = YoModel.remoteConfig
                val versionCode = remoteConfig.releaseVersionCode.toInt()
                AppOptions.getUpdateOffer().setVersionCode(versionCode)
            }
            if (cancelled) return
            dismiss()
        }
    }

    companion object {
        fun needsUpdate(): Boolean {
            if (!CoreModel.isPlayStoreCompatible()) return false
            val remoteConfig = YoModel.remoteConfig
            log(
                "FlexibleAppUpdateGuide.need(), remoteConfig.isNewReleaseAvailable=" + remoteConfig.isNewReleaseAvailable + ", release_version_code=" + remoteConfig.releaseVersionCode
            )
            if (!remoteConfig.isNewReleaseAvailable) {
                return false
            }
            val configVersionCode = remoteConfig.releaseVersionCode.toInt()
            val offerVersionCode = AppOptions.getUpdateOffer().getVersionCode()
            log("FlexibleAppUpdateGuide.need(), lastOfferVersionCode=" + offerVersionCode)
            return offerVersionCode != configVersionCode
        }
    }
}

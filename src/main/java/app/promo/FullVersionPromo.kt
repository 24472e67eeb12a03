package app.promo

import rs.core.event.EventDispatcher
import yo.lib.mp.model.ad.RewardedVideoResult

/**
 * The native window's full version promo for a landscape on trial (LandscapeTrialHandler): its
 * title and text, the unlock and learn-more texts, the days left, a rewarded video offer and the
 * purchase and close callbacks. How it looks and when the window shows it are shown nowhere in the
 * code, so [openFullVersion] shows nothing: the promo is never shown, no video
 * plays, nothing is bought and its callbacks never run (README). The trial stays as it is.
 */
class FullVersionPromo(val title: String?, val info: String?, val kind: Int) {
    var fullVersionText: String? = null
    var buyUrl: String? = null
    var learnMoreUrl: String? = null
    var upgradeEnabled = false
    var featureName: String? = null
    var daysLeft = 0
    var enabled = false
    var autoRefresh = true
    var showDetails = true
    var watchVideoText: String? = null
    var onVideoResult: ((RewardedVideoResult) -> Unit)? = null
    var onPurchase: (() -> Unit)? = null
    var onClose: (() -> Unit)? = null
    /** Dispatched when the promo is closed. */
    val eventDispatcher = EventDispatcher<Any?>()
    var isVideoOffered = false
        private set
    var isFeatureEnabled = true
        private set
    private var onOpen: (() -> Unit)? = null

    /** Offers the rewarded video beside the unlock button. */
    fun watchVideo() {
        isVideoOffered = true
    }

    /** Shows the promo; [onOpen] would run when its full version page opens. Shown nowhere: nothing is shown. */
    fun openFullVersion(onOpen: () -> Unit) {
        this.onOpen = onOpen
    }

    fun onFeatureStateChanged(enabled: Boolean) {
        isFeatureEnabled = enabled
    }

    /** The promo's purchase: no store flow is shown for it, so nothing is bought. */
    fun purchase() {
    }
}

package dialogs

import i18n.Localizer
import yo.lib.mp.model.ad.RewardedVideoResult

/**
 * The full-version dialog: a title and summary, a buy button, an optional rewarded-video offer and
 * a "not now" link. A subclass builds and shows the platform dialog; a rewarded video never
 * completes here (no ad SDK, README), and buying goes through the store, so the licence stays as
 * it is.
 */
abstract class BaseRewardDialog(private val headline: String?, private val subline: String?, val code: Int) {
    /** Holds the one listener a shown dialog reports its state changes to. */
    class ViewState {
        var listener: (() -> Unit)? = null
            private set

        fun setListener(listener: (() -> Unit)?) {
            this.listener = listener
        }
    }

    val viewState = ViewState()
    var rewardMode = false
        private set
    var rewardImageName: String? = null
    var imageFolder = ""
    var isTrialVisible = false
    var trialDaysLeft = 0
    var trialDaysLeftText = ""
    var trialNoticeText = ""
    var tryButtonText = Localizer.translate("Try")
    var tryCallback: () -> Unit = {}
    var cancelCallback: (() -> Unit)? = null
    private var rewardDescription: String? = null
    private var rewardCallback: ((RewardedVideoResult) -> Unit)? = null
    private var closeCallback: () -> Unit = {}
    private var closeButtonVisible = true
    private var buyButtonVisible = true
    private var restoreButtonVisible = true

    /** "Not now" closes the dialog and tells the owner. */
    val notNowCallback: () -> Unit = {
        dismissDialog()
        closeCallback()
    }

    fun setRewardedVideoEnabled(value: Boolean) {
        rewardMode = value
    }

    /** Offers the video: the video controller is made now, so canWatchRewardVideo can see it. */
    fun addRewardedVideoButton() {
        createViewModel()
    }

    fun setRewardDescription(text: String?) {
        rewardDescription = text
    }

    fun setOnRewardedVideoResult(callback: (RewardedVideoResult) -> Unit) {
        rewardCallback = callback
    }

    fun setCloseButtonVisible(value: Boolean) {
        closeButtonVisible = value
    }

    fun setBuyButtonVisible(value: Boolean) {
        buyButtonVisible = value
    }

    fun setRestoreButtonVisible(value: Boolean) {
        restoreButtonVisible = value
    }

    fun setOnClose(callback: () -> Unit) {
        closeCallback = callback
    }

    protected fun storeCallback(callback: () -> Unit) {
        closeCallback = callback
    }

    /** A finished video reports its result to the owner and closes the dialog. */
    protected fun applyRewardResult(result: RewardedVideoResult?) {
        if (result != null) rewardCallback?.invoke(result)
        dismissDialog()
    }

    fun getTitleText(): String? = headline

    fun getSummaryText(): String? = subline

    fun getFullVersionText(): String? = null

    fun getAddButtonText(): String = Localizer.translate("Get Full Version")

    /** The store tab the buy button opens. */
    fun getProductId(): Int = code

    fun getImageName(): String? = null

    fun getWatchRewardText(): String? = rewardDescription

    fun getNotNowText(): String? = null

    fun getNotNowDefaultText(): String = Localizer.translate("Not now")

    fun isNotNowVisible(): Boolean = closeButtonVisible

    abstract fun setDialogVisible(visible: Boolean)

    abstract fun cancelDialog()

    abstract fun dismissDialog()

    abstract fun createViewModel()

    abstract fun showDialog(callback: () -> Unit)

    open fun canWatchRewardVideo(): Boolean = false
}

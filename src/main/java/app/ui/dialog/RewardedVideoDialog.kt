/*
 * Builds the paid-feature dialog on top of BaseRewardDialog, which supplies the texts, the
 * callbacks and the rewardMode and trial state, and drives a rewarded-video controller.
 * createViewModel creates the controller and registers a finish listener that hands the result to
 * applyRewardResult and then drops the controller. showDialog assigns the lateinit dialog, so it
 * must run before setDialogVisible, cancelDialog or dismissDialog. Dismissal disposes any
 * controller and clears the viewState listener, while cancellation only runs cancelCallback.
 */
package app.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import app.thumbnail.DrawableResources
import i18n.Localizer
import app.color.ColorUtil
import config.FeatureFlags
import ads.RewardedVideoController
import dialogs.BaseRewardDialog
import rs.core.event.ChangeListener
import store.StoreLauncher
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel
import yo.lib.mp.model.ui.AndroidImages

class RewardedVideoDialog(
    private val fragment: Fragment,
    headline: String?,
    subline: String?,
    code: Int,
) : BaseRewardDialog(
    headline,
    subline,
    code,
) {

    /**
     * Forwards the possibly null result to the base class's applyRewardResult.
     */
    fun handleVideoResult(result: RewardedVideoResult?) {
        applyRewardResult(result)
    }

    /**
     * The finish listener passes null here, which makes canWatchRewardVideo return false from then
     * on.
     */
    fun assignViewModel(viewModel: RewardedVideoController?) {
        videoViewModel = viewModel
    }

    private val requireHostActivity: FragmentActivity
        get() = fragment.requireActivity()

    /**
     * Set by createViewModel or assignViewModel, and cleared after a video finishes or on dismiss.
     */
    private var videoViewModel: RewardedVideoController? = null
    lateinit var dialog: Dialog

    override fun setDialogVisible(visible: Boolean) {
        if (visible) {
            dialog.show()
        } else {
            // hide() keeps the dialog instance, so a later call with true shows the same dialog
            // again.
            dialog.hide()
        }
    }

    override fun cancelDialog() {
        dialog.cancel()
    }

    override fun dismissDialog() {
        // The activity null check comes before requireHostActivity, because requireActivity throws
        // when the fragment is not attached.
        if (!fragment.isDetached && fragment.activity != null && !requireHostActivity.isDestroyed) {
            // The host activity may already be gone
            dialog.dismiss()
        }
    }

    override fun createViewModel() {
        val controller = RewardedVideoController(requireHostActivity)
        controller.getViewModel().onFinish.addListener(RewardedVideoFinishListener(controller, this))
        videoViewModel = controller
    }

    override fun showDialog(callback: () -> Unit) {
        // The callback is stored through the base class before any view is built.
        storeCallback(callback)
        val dialogView =
            LayoutInflater.from(requireHostActivity).inflate(R.layout.paid_feature_dialog_layout, null)
        var orientation = requireHostActivity.resources.configuration.orientation
        val isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT

        var view = dialogView.findViewById<View>(R.id.yowindow_box)
        // The app box and the app name are used only outside reward mode.
        view.visibility = if (!rewardMode) View.VISIBLE else View.GONE
        var t = dialogView.findViewById<TextView>(R.id.app_name)
        if (!rewardMode) {
            t.text = Localizer.translate("YoWindow Weather")
        }

        t = dialogView.findViewById<TextView>(R.id.title)
        t.visibility =
            if (getTitleText() != null) View.VISIBLE else View.GONE
        if (getTitleText() != null) {
            t.text = getTitleText()
        }

        t = dialogView.findViewById<TextView>(R.id.summary)
        // The summary is hidden on tablets in landscape even when it has text.
        t.visibility =
            if (getSummaryText() != null && (isPortrait || !FeatureFlags.isTablet)) View.VISIBLE else View.GONE
        if (getSummaryText() != null) {
            t.text = getSummaryText()
        }

        val fullVersionDescription = getFullVersionText() ?: Localizer.translate("Remove limitations")
        t = dialogView.findViewById<TextView>(R.id.full_version_description)
        // The description text is set, but its view stays hidden in every case.
        t.visibility = View.GONE
        t.text = fullVersionDescription

        val builder = AlertDialog.Builder(requireHostActivity).setView(dialogView).setCancelable(true)
        val d: AlertDialog = builder.create()
        dialog = d
        // Both listeners are attached right after create, so every later cancel or dismiss reaches
        // them.
        d.setOnDismissListener(dismissListener)
        d.setOnCancelListener(cancelListener)

        val addButton = dialogView.findViewById<MaterialButton>(R.id.add_button)
        addButton.text = getAddButtonText()
        addButton.setOnClickListener {
            // Opens the store for getProductId() with request code 23, and the image tap below
            // does the same.
            StoreLauncher.openStoreForResult(requireHostActivity, getProductId(), 23)
        }

        val imageView = dialogView.findViewById<ImageView>(R.id.image)
        // Stays -1 when there is no reward image, and the remote image load below then uses no
        // placeholder.
        var imageId = -1
        if (rewardImageName != null) {
            imageId = AndroidImages.get(rewardImageName!!)
            imageView.setImageDrawable(ContextCompat.getDrawable(requireHostActivity, imageId))
            imageView.setOnClickListener {
                StoreLauncher.openStoreForResult(requireHostActivity, getProductId(), 23)
            }
        }
        // The local image shows only in portrait and only when a reward image name exists.
        imageView.visibility =
            if (rewardImageName != null && isPortrait) View.VISIBLE else View.GONE

        val imageName = getImageName()
        // The remote "name.jpg" loads into the same view and replaces the local drawable, which
        // serves as the placeholder when imageId was resolved.
        if (imageName != null) {
            val url = imageFolder + "/" + imageName + ".jpg"
            val request = Picasso.get().load(url).fit()
            if (imageId != -1) {
                request.placeholder(imageId)
            }
            request.into(imageView)
        }
        var box = dialogView.findViewById<View>(R.id.trial_box)
        box.visibility =
            if (isTrialVisible) View.VISIBLE else View.GONE

        if (isTrialVisible) {
            val notice = dialogView.findViewById<TextView>(R.id.trial_days_left_notice)
            // When exactly 1 trial day is left, the notice gets its own colors and
            // trialDaysLeftText; any other count shows trialNoticeText.
            val text = if (trialDaysLeft == 1) {
                notice.setBackgroundColor(ColorUtil.withAlpha(11475200))
                notice.setTextColor(-0x1)
                trialDaysLeftText
            } else {
                trialNoticeText
            }
            notice.text = text
            val tryDaysButton = dialogView.findViewById<Button>(R.id.try_button)
            tryDaysButton.text = tryButtonText
            tryDaysButton.setOnClickListener {
                tryCallback.invoke()
                d.dismiss()
            }
        }

        box = dialogView.findViewById(R.id.reward_box)
        box.visibility = if (rewardMode) View.VISIBLE else View.GONE

        if (rewardMode) {
            // The reward box therefore shows only in reward mode while the trial box is hidden, so
            // the two boxes never appear together.
            box.visibility = if (!isTrialVisible) View.VISIBLE else View.GONE
            if (!isTrialVisible) {
                val watchRewardVideo = dialogView.findViewById<MaterialButton>(R.id.watch_reward_video)
                val watchText = dialogView.findViewById<TextView>(R.id.watch_reward_text)
                watchText.text = getWatchRewardText()
                watchText.visibility = if (canWatchRewardVideo()) View.VISIBLE else View.GONE

                // Without a usable video, the same button acts as a try button, with tryButtonText
                // as its label and tryCallback plus dismiss as its action.
                watchRewardVideo.text = if (canWatchRewardVideo()) Localizer.watchVideoText() else tryButtonText
                if (canWatchRewardVideo()) {
                    watchRewardVideo.icon = ContextCompat.getDrawable(requireHostActivity, DrawableResources.watchVideoIcon)
                }
                // canWatchRewardVideo is checked again at click time, so if the controller was
                // cleared after showing, the tap falls back to the trial path.
                watchRewardVideo.setOnClickListener {
                    if (canWatchRewardVideo()) {
                        playRewardVideo()
                    } else {
                        tryCallback.invoke()
                        d.dismiss()
                    }
                }
            }
        }

        // Uses getNotNowText() or else the default text, underlined across its whole length.
        var notNowText: CharSequence = (getNotNowText() ?: getNotNowDefaultText()) as CharSequence
        val text = SpannableString(notNowText)
        text.setSpan(UnderlineSpan(), 0, text.length, 0)
        notNowText = text

        t = dialogView.findViewById<TextView>(R.id.not_now)
        t.visibility =
            if (isNotNowVisible()) View.VISIBLE else View.GONE
        t.text = notNowText
        // This tap only invokes notNowCallback and does not dismiss the dialog.
        t.setOnClickListener {
            notNowCallback.invoke()
        }

        // A touch outside the dialog cancels it, which runs cancelListener and then
        // dismissListener.
        d.setCanceledOnTouchOutside(true)
        d.show()
    }

    /**
     * True only while a controller exists and the ad model allows ad requests.
     */
    override fun canWatchRewardVideo(): Boolean {
        return videoViewModel != null && YoModel.ad.canRequestAds
    }

    private fun playRewardVideo() {
        // checkNotNull throws IllegalStateException when there is no controller, and the click
        // handler reaches this only after canWatchRewardVideo returned true.
        val videoViewModel = checkNotNull(videoViewModel)
        videoViewModel.start()
    }

    private class RewardedVideoFinishListener(private val controller: RewardedVideoController, private val owner: RewardedVideoDialog) : ChangeListener<RewardedVideoWithFallbackViewModel.FinishEvent> {
        override fun onEvent(value: RewardedVideoWithFallbackViewModel.FinishEvent) {
            // The listener removes itself first, so one controller delivers its finish result at
            // most once through this listener.
            controller.getViewModel().onFinish.removeListener(this)
            owner.handleVideoResult(value.result)
            controller.dispose()
            owner.assignViewModel(null)
            controller.dispose()
        }
    }

    /**
     * Also runs after a cancel, because cancelling a dialog dismisses it.
     */
    private val dismissListener = DialogInterface.OnDismissListener {
        videoViewModel?.dispose()
        videoViewModel = null
        viewState.setListener(null)
    }

    private val cancelListener = DialogInterface.OnCancelListener {
        cancelCallback?.invoke()
    }
}

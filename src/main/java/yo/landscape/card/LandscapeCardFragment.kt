/*
 * Shows one landscape's card: a vertical RecyclerView whose ConcatAdapter joins a header, the
 * comment list, a footer and placeholder rows, with the landscape's cover, buttons, switches and
 * login controls all living inside the header row. The header is inflated lazily by the header
 * adapter, and each time it is bound onHeaderViewBound wires the toolbar, cover, switches, comment
 * listeners and buttons, so most view helpers need headerView set first. Three view models are
 * scoped to this fragment and a sign-in view model to the activity; the fragment renders their
 * values and forwards taps back to them. Sharing is spread across several callbacks: sharePending
 * holds a share that waits for the cover or the manifest, and onCoverLoaded or onManifestLoaded
 * finishes it. Child fragments are added once under fixed tags and looked up again by tag through
 * the getters at the end of the class.
 */
package yo.landscape.card

import ads.RewardedVideoController
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import runtime.AppRuntime as AppContext
import app.util.BuildFlags
import app.data.Bundle2
import app.landscape.card.CoverViewModel
import app.landscape.card.LandscapeCardViewModel
import cardres.CardColors
import cardres.CardDimens
import cardres.CardIds
import cardres.CardLayouts
import app.menu2.YoFragment as BaseFragment
import app.menu2.ListChoiceDialog as BindingDialogBuilder
import app.menu2.MenuItem2 as ListItem
import app.menu2.InputDialogBuilder as TextInputDialog
import app.cover.CoverFragment
import app.cover.FooterAdapter as FooterViewAdapter
import app.cover.RetryViewHolder
import app.cover.CoverAdapter as HeaderViewAdapter
import app.cover.CoverViewHolder as HeaderViewHolder
import app.cover.LandscapeShareController as LandscapeCoverShareController
import cardview.PlaceholderViewAdapter
import cardview.ServerInfoFragment
import com.google.android.material.button.MaterialButton
import commentlist.CommentsAdapterItem
import app.comment.CommentEditFragment
import app.comment.CommentsAdapter
import app.comment.CommentsFragment
import app.comment.CommentFragment as ReplyFragment
import app.comments.CommentsViewModel
import app.comments.LogEntry
import app.comments.SignInViewModel
import app.navigation.SurpriseListDialog as ListDialogs
import app.navigation.MenuAdapter as MenuListAdapter
import app.navigation.LandscapeShareTask as ShareTask
import app.navigation.LandscapeShareController as ShareTaskFactory
import app.navigation.LandscapeCardController
import commonres.CommonColors
import commonres.CommonDimens
import commonres.CommonDrawables
import app.ui.SpacingDecoration as CardItemDecoration
import app.settings.ActionModeState as CardMenu
import app.settings.LandscapeViewItem as LandscapeDetails
import config.FeatureFlags as Device
import display.MenuStyler
import report.ErrorReporter
import config.FeatureFlags as Features
import i18n.Localizer as Translator
import insets.EdgeInsetsHelper as InsetsHelper
import app.landscape2.LandscapeIntents as ActivityIntents
import menu.CardMenuHelper
import rs.core.MpLogger
import rs.core.event.createChangeListener
import rs.core.logDebug
import rs.core.logInfo
import rs.core.task.TaskResult
import rs.lib.mp.pixi.Size
import thumbnail.BitmapThumbnailLoader as ThumbnailLoader
import ui.ButtonState
import loading.LoadState
import app.map.MapRequest
import app.model.DoneResult
import uimodel.ProgressState
import app.model.PropertyItem as SwitchBean
import app.model.ToastMessage
import store.StoreLauncher
import dialogs.UnlockDialogBuilder
import app.ui.intent.toMap
import app.ui.intent.DrawableUtils
import app.ui.intent.toBundle
import app.android.ext.doOnLayout
import app.android.ext.getLayoutInflater
import app.android.ext.setVisibleOrGone
import app.android.ext.setVisibleOrInvisible
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuItem
import yo.ui.view.ProgressView
import yo.ui.view.PropertyView
import yo.ui.view.YoSwitch

/**
 * Lifecycle order matters here: onCreate creates the view models and their callbacks,
 * createContentView builds the list and adds the reply fragment, onViewCreated initialises the
 * card view model from the arguments and adds the other child fragments, and the header row is
 * bound later by the RecyclerView.
 */
class LandscapeCardFragment : BaseFragment() {
    /**
     * Each function takes the fragment as a parameter and reaches one of its private members, so
     * code outside the class can update the card without the members being public.
     */
    companion object {
        // the ways in of the card's bound references (BindingChangeRef, LandscapePropertiesRef, RewardedVideoFinishListener...)
        fun updateSelectedItem(f: LandscapeCardFragment, id: String?) = f.updateSelectedSummary(id)
        fun applyGeoDialogOf(f: LandscapeCardFragment, value: Boolean?) = f.applyGeoDialogState(value)
        fun bindSwitchesOf(f: LandscapeCardFragment, o: LandscapeDetails?) = f.bindSwitches(o)
        /**
         * The isInitialized check returns null before onCreate has created the view model, instead
         * of throwing on the lateinit field.
         */
        fun viewModelOf(f: LandscapeCardFragment): LandscapeCardViewModel? = if (f::viewModel.isInitialized) f.viewModel else null
        fun setRewardedVideo(f: LandscapeCardFragment, controller: RewardedVideoController?) { f.rewardedVideoController = controller }
    }

    /**
     * Used only for the non-portrait cover image; setupCoverImage clears the previous loader
     * before creating a new one, and onDestroyView clears and drops it.
     */
    private var thumbnailLoader: ThumbnailLoader? = null
    /**
     * Non-null exactly while the geo binding dialog is shown; applyGeoDialogState compares its
     * presence with the requested state to decide whether to open or dismiss.
     */
    private var geoDialog: Dialog? = null
    /**
     * Assigned in onHeaderViewBound, so bindViews and updateSelectedSummary must only run after a
     * header row has been bound.
     */
    private lateinit var bindingProperty: PropertyView
    private lateinit var toolbar: Toolbar
    /**
     * The status bar color the activity had before portrait setup replaced it; statusBarColorSaved
     * makes sure only the first, original color is stored.
     */
    private var savedStatusBarColor: Int = 0
    private var statusBarColorSaved = false
    /**
     * The bound header row, or null before the first bind, after onDestroyView, and after an
     * orientation change outside the dialog activity; most view lookups start from it.
     */
    private var headerView: View? = null
    private lateinit var rootView: ViewGroup
    /**
     * Set while a rewarded video runs so onPause and onResume can forward to it; cleared when the
     * video finishes or the view is destroyed.
     */
    private var rewardedVideoController: RewardedVideoController? = null
    private var alertDialog: AlertDialog? = null
    /**
     * True while a share waits for the cover to load or the manifest to arrive; startShare,
     * onCoverLoaded and onManifestLoaded clear it when the wait ends.
     */
    private var sharePending = false
    private lateinit var myLandscapeCoverShareController: LandscapeCoverShareController
    private lateinit var signInViewModel: SignInViewModel
    private lateinit var coverViewModel: CoverViewModel
    private lateinit var commentsViewModel: CommentsViewModel
    private lateinit var viewModel: LandscapeCardViewModel
    /**
     * The orientation seen by onCreate or the last onConfigurationChanged; -1 only before onCreate
     * runs.
     */
    private var orientation = -1
    private val statusBarColor: Int = Color.BLACK
    /**
     * Lazy because it needs a context; computed once, for example a smallest width of 360 gives
     * 360 * 1.5 = 540, and then reused for the image, title and button widths.
     */
    private val coverSize: Int by lazy { computeCoverSize() }

    init {
        logTag = "LandscapeOrganizer::LandscapeCardFragment"
    }

    /**
     * Kept as fields so the same instances can be checked with hasListener, added once and removed
     * later; a fresh lambda each time could never be found again.
     */
    private val signedInListener: (Boolean?) -> Unit = { onSignedIn(it) }

    private val commentsListener: (List<*>?) -> Unit = { onCommentsUpdated(it) }

    private val loadingListener: (Boolean?) -> Unit = { onLoadingChanged(it) }

    private val landscapeChangedListener: (LandscapeDetails?) -> Unit = { onLandscapeChanged(it) }

    /**
     * Wrapped for the cover view model's add and remove calls; setupCover removes both before
     * attachCoverFragment adds them again, so rebinding never registers them twice.
     */
    private val coverLoadingListener = createChangeListener<Boolean> { onCoverLoadingChanged(it) }
    private val coverLoadedListener = createChangeListener<Boolean> { onCoverLoaded(it) }

    /**
     * Runs only when the landscape uses geo binding. The row's click sets show to true, which
     * reaches applyGeoDialogState through the listener registered in onViewCreated.
     */
    private fun bindViews() {
        val padding = resources.getDimensionPixelSize(CommonDimens.cardPadding)
        bindingProperty.apply {
            setTopBottomPadding(padding)
            setTitle(viewModel.geoBindingViewModel.getTitle())
            setVisibleOrGone(viewModel.isGeoBinding())
        }
        // When no item matches the selected id, selection is null and the row shows no summary.
        val selection = viewModel.geoBindingViewModel.getItems().firstOrNull { it.id == viewModel.geoBindingViewModel.selectedId.value }
        bindingProperty.apply {
            setSummary(selection?.label)
            setOnClickListener {
                viewModel.geoBindingViewModel.show.value = true
            }
        }
    }

    /**
     * Needs the CommentsFragment and ReplyFragment already added under their tags; the comments
     * fragment is handed the list and the comments adapter it fills.
     */
    private fun subscribeComments() {
        replyFragment.setVisibilityListener {
            onSubmitVisible(it)
        }
        commentsFragment.initialize(recyclerView(), commentAdapter)
    }

    /**
     * Invisible rather than gone, so the anchor keeps its space in the header while the reply
     * editor is hidden.
     */
    private fun onSubmitVisible(visible: Boolean) {
        commentsAnchor().setVisibleOrInvisible(visible)
    }

    /**
     * Comments are wired only when the landscape shows comments and the feature is enabled;
     * otherwise the comments fragment is never initialised with the list.
     */
    private fun setupReply() {
        val landscape = viewModel.landscapeItem.value
        if (landscape != null && landscape.showComments && Features.isCommentsEnabled()) {
            subscribeComments()
        }
    }

    /**
     * A null value fails checkNotNull; otherwise exactly one of the login and logout buttons is
     * visible.
     */
    private fun onSignedIn(isSignedIn: Boolean?) {
        val signedIn = checkNotNull(isSignedIn)
        logoutButton().setVisibleOrGone(signedIn)
        loginButton().setVisibleOrGone(!signedIn)
    }

    /**
     * Keeps logout from being pressed while a sign-in request is still running.
     */
    private fun onSigningIn(inProgress: Boolean) {
        logoutButton().isEnabled = !inProgress
    }

    /**
     * Driven by the comments view model's loading value; onWaitProgress below does the same for
     * the card view model's callback, and both share one progress view.
     */
    private fun onLoadingChanged(isLoading: Boolean?) {
        if (checkNotNull(isLoading)) {
            showWaitProgress()
        } else {
            hideProgress()
        }
    }

    private fun onWaitProgress(visible: Boolean) {
        if (visible) {
            showWaitProgress()
        } else {
            hideProgress()
        }
    }

    /**
     * The list contents are not read here; any update clears the placeholder rows that
     * createContentView reserved for scrolling to the comments. A null signedIn value fails the
     * cast.
     */
    private fun onCommentsUpdated(comments: List<*>?) {
        if (MpLogger.rd) {
            if (!(commentsViewModel.signedIn().value as Boolean)) {
                loginButton().setVisibleOrInvisible(true)
            }
        }
        placeholderAdapter.setCount(0)
    }

    private fun onCommentsLogout(view: View) {
        commentsViewModel.logout()
    }

    /**
     * RecyclerView does not allow adapter changes while it computes a layout, so the footer update
     * is posted to run after the current pass.
     */
    private fun postCommentError(errorMessage: String?) {
        if (recyclerView().isComputingLayout) {
            recyclerView().post { showCommentMessage(errorMessage) }
        } else {
            footerAdapter.setErrorMessage(errorMessage)
        }
    }

    private fun showCommentMessage(message: String?) {
        footerAdapter.setErrorMessage(message)
    }

    /**
     * If the comment's view holder is not bound yet, the list first scrolls it into view at the
     * next layout and then runs f; otherwise it scrolls and runs f at once.
     */
    private fun runWhenCommentReady(commentPosition: Int, f: () -> Unit) {
        val item = commentAdapter.getItem(commentPosition) as CommentsAdapterItem
        if (item.viewHolder() == null) {
            recyclerView().doOnLayout {
                scrollAndRun(commentPosition, f)
            }
            return
        }
        scrollItemToBottom(commentPosition)
        f.invoke()
    }

    /**
     * Puts the row at position commentPosition + 1 of the concatenated list at the top, then waits
     * for that layout so the view holder exists before scrollItemToBottom measures it.
     */
    private fun scrollAndRun(commentPosition: Int, f: () -> Unit) {
        (recyclerView().layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
            commentPosition + 1,
            0
        )
        recyclerView().doOnLayout {
            runAfterScroll(commentPosition, f)
        }
    }

    private fun runAfterScroll(commentPosition: Int, f: () -> Unit) {
        scrollItemToBottom(commentPosition)
        f.invoke()
    }

    /**
     * Moves the comment so its bottom sits listBottomOffset above the list's bottom edge.
     */
    private fun scrollItemToBottom(commentPosition: Int) {
        val item = commentAdapter.getItem(commentPosition) as CommentsAdapterItem
        logInfo(
            "LandscapeOrganizer::LandscapeCardFragment",
            "scrollItemToTheBottom: scroll to item ${item.key()}"
        )
        val holder = item.viewHolder()
        // For example a 1600 px list, a 200 px item and a 48 px offset give 1600 - 200 - 48 =
        // 1352, the item's top offset. Without a holder, or when the item leaves no room, the
        // offset is 0 or less and no scroll happens.
        val scrollOffset = if (holder != null) {
            recyclerView().height - holder.itemView.height - resources.getDimensionPixelSize(
                CommonDimens.listBottomOffset
            )
        } else {
            0
        }
        if (scrollOffset > 0) {
            (recyclerView().layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                commentPosition + 1,
                scrollOffset
            )
        }
    }

    /**
     * Both cover listeners are removed first so a rebind starts clean; portrait uses the cover
     * fragment, other orientations a plain thumbnail image.
     */
    private fun setupCover(view: View) {
        coverViewModel.isLoading.remove(coverLoadingListener)
        coverViewModel.isLoaded.remove(coverLoadedListener)
        thumbnailLoader?.clear()
        if (isPortrait()) {
            attachCoverFragment(view as ViewGroup)
            return
        }
        setupCoverImage()
    }

    /**
     * Any old cover fragment is removed with commitNow before the new one is added under the same
     * tag, so the tag finds one fragment. The fragment is added without a container, so its
     * onViewCreated is called by hand with the inflated view. With no landscape item the method
     * returns before the cover listeners are added.
     */
    private fun attachCoverFragment(group: ViewGroup) {
        childFragmentManager.findFragmentByTag("CoverFragment")?.let { childFragmentManager.beginTransaction().remove(it).commitNow() }
        val landscape = viewModel.landscapeItem.value ?: return
        val coverFragment = CoverFragment.newInstance(landscape)
        childFragmentManager.beginTransaction().add(coverFragment, "CoverFragment").commitNow()
        val view = group.getLayoutInflater().inflate(CardLayouts.cover, group, false)
        group.findViewById<ViewGroup>(CardIds.coverContainer).addView(view)
        group.setOnClickListener { onCoverClick(it) }
        coverFragment.onViewCreated(view)
        coverViewModel.isLoading.add(coverLoadingListener)
        coverViewModel.isLoaded.add(coverLoadedListener)
    }

    private fun onCoverClick(view: View) {
        viewModel.onLandscapeTapped()
    }

    /**
     * Reads the smallest screen width in dp and scales it by 1.5; the result is used as the
     * cover's square side in pixels.
     */
    private fun computeCoverSize(): Int {
        val screenSize = requireContext().resources.configuration.smallestScreenWidthDp
        val coverSize = (screenSize * 1.5f)
        return coverSize.toInt()
    }

    /**
     * Local and content-URL landscapes are exported by a task and skip the checks below. For other
     * landscapes: a cover still loading waits for onCoverLoaded, a cover not loaded starts loading
     * and waits too, a missing manifest is requested and finished in onManifestLoaded, and only a
     * loaded cover with a manifest shares at once.
     */
    private fun onShareClick() {
        logInfo("LandscapeOrganizer::LandscapeCardFragment", "onShareClick")
        // A second share while one is pending is ignored here.
        if (sharePending) return

        val landscape = checkNotNull(viewModel.landscapeItem.value)

        if (LandscapeInfo.isContentUrl(landscape.landscapeId) || LandscapeInfo.isLocal(landscape.landscapeId)) {
            progressView().setVisibleOrGone(true)
            val task = ShareTaskFactory.createExportTask(landscapeInfo())
            // once detaches the listener after the first finish, so a task reports to
            // onShareFinished a single time.
            task.onFinishSignal.once { onShareFinished(task, it) }
            task.start()
            return
        }
        val isLoading = coverViewModel.isLoading.value
        val isLoaded = coverViewModel.isLoaded.value
        logInfo("LandscapeOrganizer::LandscapeCardFragment", "onShareClick: isLoading=$isLoading isLoaded=$isLoaded")
        if (coverViewModel.isLoading.value as Boolean) {
            sharePending = true
        } else if (!(coverViewModel.isLoaded.value as Boolean)) {
            sharePending = true
            coverViewModel.loadCover()
        } else if (!checkNotNull(landscape.landscapeInfo).hasManifest) {
            sharePending = true
            requestShare()
        }
        if (sharePending) {
            progressView().setVisibleOrGone(true)
        } else {
            startShare()
        }
    }

    /**
     * The task result is not read; with no share intent only the progress view is hidden. Request
     * code 11 matches the chooser started by startShare.
     */
    private fun onShareFinished(task: ShareTask, result: TaskResult) {
        progressView().setVisibleOrGone(false)
        val intent = task.shareIntent ?: return
        startActivityForResult(intent, 11)
    }

    /**
     * Sizes the cover image as a square of coverSize and caps the title to that width minus
     * padding on both sides, e.g. 540 - 2 * 16 = 508 px.
     */
    private fun setupCoverImage() {
        val view = imageView() ?: return
        val landscape = viewModel.landscapeItem.value ?: return
        thumbnailLoader?.clear()
        titleView()?.setMaxWidth(coverSize - 2 * resources.getDimensionPixelSize(CommonDimens.cardPadding))
        val lp = view.getLayoutParams()
        lp.width = coverSize
        lp.height = coverSize
        view.setLayoutParams(lp)
        val loadingFinishedListener =
            createChangeListener<Bitmap?> { loadCoverBitmap(view, it) }
        val thumbnailLoader = ThumbnailLoader(requireContext())
        thumbnailLoader.thumbnailSize = Size(coverSize.toFloat(), coverSize.toFloat())
        thumbnailLoader.bitmapView.add(loadingFinishedListener)
        thumbnailLoader.loadThumbnail(landscape)
        this.thumbnailLoader = thumbnailLoader
        coverView().setOnClickListener { onLandscapeClicked(it) }
    }

    /**
     * A null bitmap leaves the current image unchanged.
     */
    private fun loadCoverBitmap(view: ImageView, event: Bitmap?) {
        val bitmap = event ?: return
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        view.setImageBitmap(bitmap)
    }

    /**
     * The progress view follows cover loading only while a share is waiting for it.
     */
    private fun onCoverLoadingChanged(isLoading: Boolean) {
        logInfo(
            "LandscapeOrganizer::LandscapeCardFragment",
            "onCoverLoading: loading=$isLoading isSharePending=$sharePending"
        )
        if (sharePending) {
            progressView().setVisibleOrGone(isLoading)
        } else {
            sharePending = false
        }
    }

    /**
     * Resumes a waiting share: a loaded cover with a manifest shares now, a loaded cover without
     * one requests the manifest and keeps the share pending by returning before the reset, and a
     * failed load shows the generic error toast.
     */
    private fun onCoverLoaded(loaded: Boolean) {
        logInfo(
            "LandscapeOrganizer::LandscapeCardFragment",
            "onCoverLoadingFinished: loaded=$loaded isSharePending=$sharePending"
        )
        val landscape = viewModel.landscapeItem.value ?: return
        if (sharePending) {
            if (loaded) {
                // otherwise, manifest is first loaded
                // then we run the share request from manifest callback.
                // if manifest is already loaded, then we run the share request from here.
                if (!checkNotNull(landscape.landscapeInfo).hasManifest) {
                    requestShare()
                    return
                }
                startShare()
            } else {
                showToast(null)
            }
        }
        sharePending = false
    }

    private fun onLandscapeClicked(view: View) {
        viewModel.onLandscapeTapped()
    }

    /**
     * The view model later calls onManifestLoaded, which sees sharePending and finishes or drops
     * the share.
     */
    private fun requestShare() {
        sharePending = true
        viewModel.loadLandscapeInfo()
    }

    /**
     * The flag is cleared before anything else, so a missing landscape item ends the share
     * silently. The controller's callbacks are set on every call, so they always point at this
     * fragment.
     */
    private fun startShare() {
        logInfo("LandscapeOrganizer::LandscapeCardFragment", "startShare")
        sharePending = false
        myLandscapeCoverShareController.apply {
            onErrorCallback = { showToast(it) }
            onProgressCallback = { progressView().setVisibleOrGone(it) }
            onChooserCallback = { startActivityForResult(it, 11) }
        }
        val landscape = viewModel.landscapeItem.value ?: return
        myLandscapeCoverShareController.share(landscape)
    }

    /**
     * The status wrapper is shown when either the status view or the info view is visible and
     * hidden when both are not.
     */
    private fun updateCoverVisibility() {
        val wrapper = statusContainer() ?: return
        val visible =
            statusView()?.visibility == View.VISIBLE || infoView()?.visibility == View.VISIBLE
        wrapper.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Called through onVideoSectionUpdated; shows or hides the watch-ad divider and section, and
     * fills text, icon, click and width only when showing.
     */
    private fun setPlaceholderVisible(visible: Boolean) {
        val binding = headerView ?: return
        binding.findViewById<View>(CardIds.watchAdDivider).setVisibleOrGone(visible)
        binding.findViewById<ViewGroup>(CardIds.watchAdSection).apply {
            visibility = if (visible) View.VISIBLE else View.GONE
        }
        if (visible) {
            binding.findViewById<TextView>(CardIds.watchAdText).setText(Translator.formatHours(3))
            val button = binding.findViewById<MaterialButton>(CardIds.watchAdButton)
            button.text = Translator.watchVideoText()
            button.setIcon(ContextCompat.getDrawable(
                requireContext(),
                CommonDrawables.watchAdIcon
            ))
            button.setOnClickListener {
                onWatchAdClicked(button)
            }
            resizeButton(button)
        }
    }

    private fun onWatchAdClicked(button: View) {
        onWatchAd()
    }

    /**
     * When the build grants rewards freely or ads cannot be requested, the same result is reported
     * to the view model at once without showing anything. Otherwise a controller is started and
     * kept in rewardedVideoController so pause, resume and onDestroyView can reach it.
     */
    private fun onWatchAd() {
        val context = requireActivity()
        if (BuildFlags.isRewardFree) {
            viewModel.onRewardedVideoFinished(RewardedVideoResult(1))
            return
        }
        if (!YoModel.ad.canRequestAds) {
            viewModel.onRewardedVideoFinished(RewardedVideoResult(1))
            return
        }
        val controller = RewardedVideoController(context)
        controller.getViewModel().onFinish.add(
            createChangeListener<RewardedVideoWithFallbackViewModel.FinishEvent> { onRewardedVideoFinished(controller, it.result) }
        )
        controller.start()
        rewardedVideoController = controller
    }

    /**
     * The controller is disposed and dropped before the result is forwarded; a null result fails
     * checkNotNull.
     */
    private fun onRewardedVideoFinished(controller: RewardedVideoController, result: RewardedVideoResult?) {
        controller.dispose()
        rewardedVideoController = null
        viewModel.onRewardedVideoFinished(checkNotNull(result))
    }

    /**
     * Only outside portrait: the button takes 60% of the width left beside the cover, e.g. (1920 -
     * 540) * 0.6 = 828 px.
     */
    private fun resizeButton(button: View) {
        if (!isPortrait()) {
            val activity = requireActivity()
            val screenWidth = activity.window.decorView.width
            val desiredWidth = (screenWidth - coverSize) * 0.6f
            val lp = button.layoutParams
            lp.width = desiredWidth.toInt()
            button.layoutParams = lp
        }
    }

    // Some devices always use the portrait layout, others follow the current orientation
    private fun isPortrait(): Boolean {
        // Locked-portrait devices and TVs always count as portrait; other devices compare the app
        // context's orientation with 1, the value of Configuration.ORIENTATION_PORTRAIT.
        if (!Device.isPortraitLocked() && !Device.isTv()) {
            return AppContext.instance.context.resources.configuration.orientation == 1
        }
        return true
    }

    private fun statusContainer(): ViewGroup? {
        return headerView?.findViewById(CardIds.statusContainer)
    }

    private fun statusView(): View? {
        return headerView?.findViewById(CardIds.status)
    }

    private fun infoView(): View? {
        return headerView?.findViewById(CardIds.infoView)
    }

    /**
     * Every lookup also sets the title's typeface to bold.
     */
    private fun titleView(): TextView? {
        val typed = headerView?.findViewById<TextView>(CardIds.title) ?: return null
        typed.setTypeface(Typeface.DEFAULT_BOLD)
        return typed
    }

    /**
     * The parameter is only checked for null; the switches come from viewModel.propertyItems. The
     * container is emptied before rebuilding, so repeated calls never duplicate rows, and an empty
     * list hides it.
     */
    private fun bindSwitches(o: LandscapeDetails?) {
        checkNotNull(o)
        val binding = headerView ?: return
        val container = binding.findViewById<ViewGroup>(CardIds.switchesContainer) ?: return
        val switches = viewModel.propertyItems
        if (switches.isEmpty()) {
            container.setVisibleOrGone(false)
            return
        }
        container.setVisibleOrGone(true)
        container.removeAllViews()
        // Only SwitchBean entries get a view, but index counts every entry, so onPropertyChanged
        // receives the item's position in propertyItems.
        switches.forEachIndexed { index, it ->
            when (it) {
                is SwitchBean -> {
                    val view = YoSwitch(requireContext())
                    view.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    view.setSummary(null)
                    view.setText(it.title)
                    view.setChecked(it.isChecked)
                    view.setOnCheckedChangeListener { button, isChecked ->
                        onSwitchChanged(
                            index,
                            button,
                            isChecked
                        )
                    }
                    container.addView(view)
                }
            }
        }
    }

    /**
     * Called each time the header adapter inflates the header, including after
     * headerAdapter.reset, so every registration below either replaces a callback or is guarded by
     * hasListener.
     */
    private fun onHeaderViewBound(view: View) {
        logInfo(
            "LandscapeOrganizer::LandscapeCardFragment",
            "onHeaderViewBound: isHidden=$isHidden, isVisible=$isVisible"
        )
        headerView = view
        // Without a landscape item the header is stored but left unconfigured.
        val landscape = viewModel.landscapeItem.value ?: return
        commentsAnchor().setVisibleOrInvisible(
            landscape.showComments && Features.isCommentsEnabled()
        )
        setupToolbar()
        setupCover(view)
        setActivityTitle(viewModel.title)
        bindSwitches(viewModel.landscapeItem.value)
        invalidateMenu()
        logoutButton().setText(Translator.translate("Logout"))
        logoutButton().setOnClickListener { onCommentsLogout(it) }
        loginButton().setText(Translator.translate("Login"))
        loginButton().setOnClickListener { onSignInClicked(it) }
        // Both buttons start hidden; the signedIn listener decides which one to show.
        loginButton().setVisibleOrInvisible(false)
        logoutButton().setVisibleOrGone(false)
        // The anchor's top is only known after layout, so scrolling to the comments waits for it.
        if (hasScrollToComments()) {
            commentsAnchor().doOnLayout { scrollToComments() }
        }
        commentsViewModel.setOnNameRequest {
            showNameDialog(it)
        }
        if (!commentsViewModel.signedIn().hasListener(signedInListener)) {
            commentsViewModel.signedIn().addListener(signedInListener)
        }
        commentsViewModel.setOnReply { positionIx, item ->
            onReplyRequested(positionIx, item)
        }
        // These two listeners are added once, while a header is bound, and removed in
        // onDestroyView.
        if (!commentsViewModel.loading().hasListener(loadingListener)) {
            commentsViewModel.loading().addListener(loadingListener)
        }
        if (!commentsViewModel.comments().hasListener(commentsListener)) {
            commentsViewModel.comments().addListener(commentsListener)
        }
        signInViewModel.onLoadingChanged = {
            onSigningIn(it)
        }
        // Looked up again on every bind, so bindingProperty always points into the current header.
        bindingProperty = view.findViewById(CardIds.bindingProperty)
        if (viewModel.isGeoBinding()) bindViews()
        attachServerInfo(view)
        if (landscape.showComments && Features.isCommentsEnabled()) {
            commentEditFragment.setupView(commentsAnchor())
        }
        setupReply()
        viewModel.refreshVideoSection()
    }

    /**
     * Scrolls the first row up by the anchor's top, e.g. a top of 900 moves the header up 900 px
     * so the comments anchor reaches the top of the list.
     */
    private fun scrollToComments() {
        (recyclerView().layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
            0,
            -commentsAnchor().top
        )
    }

    /**
     * Stable ids are required because the ConcatAdapter is configured with SHARED_STABLE_IDS.
     */
    private fun createHeaderAdapter(): HeaderViewAdapter {
        val listener = object : HeaderViewHolder.CoverListener {
            override fun onCoverInflated(view: View?) {
                onHeaderViewBound(checkNotNull(view))
            }
        }
        val adapter = HeaderViewAdapter(listener)
        adapter.setHasStableIds(true)
        return adapter
    }

    /**
     * The adapter getters below depend on this; they only work after createContentView has set the
     * ConcatAdapter.
     */
    private fun concatAdapter(): ConcatAdapter {
        val adapter = checkNotNull(recyclerView().adapter)
        return adapter as ConcatAdapter
    }

    /**
     * The positive button saves the landscape and the negative one does nothing; the dialog is
     * kept in alertDialog so onDestroyView can dismiss it.
     */
    private fun showErrorDialog(g: ButtonState) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(g.title)
        builder.setPositiveButton(
            Translator.translate("Yes"),
            DialogInterface.OnClickListener { di, i -> onLogoutConfirmed(di, i) })
        builder.setNegativeButton(
            Translator.translate("No"),
            DialogInterface.OnClickListener { dialog: DialogInterface?, d: Int -> ignoreDialogClick() })
        val dialog = builder.create()
        alertDialog = dialog
        dialog.show()
    }

    private fun ignoreDialogClick() {
    }

    private fun onLogoutConfirmed(di: DialogInterface, i: Int) {
        viewModel.saveLandscape()
    }

    /**
     * The state must carry items; the index the user picks is passed straight to the view model.
     */
    private fun showPicker(g: ButtonState) {
        val items = checkNotNull(g.items)
        val d = CardMenuHelper.createPickerDialog(requireActivity(), items) { selectItem(it) }
        d.show()
    }

    private fun selectItem(pos: Int) {
        viewModel.onPickerItemSelected(pos)
    }

    /**
     * A null id or an id with no matching item clears the summary.
     */
    private fun updateSelectedSummary(id: String?) {
        val selected = viewModel.geoBindingViewModel.getItems().firstOrNull { it.id == id }
        bindingProperty.setSummary(selected?.label)
    }

    /**
     * A null message falls back to the translated "Error" text.
     */
    private fun showToast(message: String?) {
        Toast.makeText(activity, message ?: Translator.translate("Error"), Toast.LENGTH_SHORT).show()
    }

    /**
     * A true duration flag selects the long toast.
     */
    private fun showToastMessage(message: ToastMessage) {
        Toast.makeText(
            requireActivity(),
            message.text,
            if (message.duration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
        ).show()
    }

    private fun landscapeInfo(): LandscapeInfo {
        return checkNotNull(viewModel.landscapeItem.value?.landscapeInfo)
    }

    private fun onNameEntered(value: String) {
        commentsViewModel.name = value
    }

    /**
     * Consumes back presses while the view model reports unsaved changes; otherwise the base
     * fragment decides.
     */
    override fun handlesBackPress(): Boolean {
        if (viewModel.hasUnsavedChanges()) {
            return true
        }
        return super.handlesBackPress()
    }

    /**
     * These lookups start from headerView; the checkNotNull ones fail when no header is bound or
     * the id is absent.
     */
    private fun imageView(): ImageView? {
        return coverView().findViewById(CardIds.coverImage)
    }

    private fun coverView(): View {
        return checkNotNull(headerView?.findViewById(CardIds.cover))
    }

    private fun loginButton(): Button {
        return checkNotNull(headerView?.findViewById(CardIds.loginButton))
    }

    private fun logoutButton(): Button {
        return checkNotNull(headerView?.findViewById(CardIds.logoutButton))
    }

    private fun commentsAnchor(): View {
        return checkNotNull(headerView?.findViewById(CardIds.commentsAnchor))
    }

    /**
     * Missing arguments mean no scroll to the comments.
     */
    private fun hasScrollToComments(): Boolean {
        val bundle = arguments ?: return false
        return bundle.getBoolean("scrollToComments")
    }

    private fun getHexArgument(): String? {
        return arguments?.getString("commentHex")
    }

    /**
     * Found from rootView, so progress can show before the header row is bound.
     */
    private fun progressView(): ProgressView {
        return rootView.findViewById(CardIds.progress)
    }

    private fun recyclerView(): RecyclerView {
        return rootView.findViewById(R.id.recycler_view)
    }

    /**
     * Only remote or native landscapes get the server info; the view is inflated with the
     * fragment's root for layout params but attached to the header's container.
     */
    private fun attachServerInfo(view: View) {
        if (!viewModel.isRemoteOrNativeLandscape()) return
        val t = view.getLayoutInflater()
            .inflate(CardLayouts.serverInfo, getView() as ViewGroup, false) as ViewGroup
        view.findViewById<ViewGroup>(CardIds.serverInfoContainer).addView(t)
        serverInfoFragment.bindView(t)
    }

    /**
     * Ids 16 and 2 open sharing and the surprise menu; the six listed ids go to the view model's
     * onMenuAction. The ids are the action ids that onCreateOptionsMenu puts on the items.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle menu item clicks
        // Return true to indicate that the menu item has been selected
        var id = item.itemId
        if (id == 16) {
            onShareClick()
            return true
        }
        if (id == 2) {
            showSurpriseMenu()
            return true
        }

        if (id == 1 || id == 4096 || id == 65536 || id == 1048576 || id == 16777216 || id == 268435456) {
            viewModel.onMenuAction(id)
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * TVs get no options menu. Enabled actions get white icons and show in the bar when there is
     * room; disabled ones go to the overflow with the menu icon color. tintToolbarChildren needs
     * toolbar, which setupToolbar assigns when a header is bound.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (Device.isTv()) return
        menu.clear()
        // The open state value must be a CardMenu; any other value fails the cast.
        val menuUi = viewModel.openState.value as CardMenu
        val context = requireActivity()
        menuUi.menu.getActions().filter { it.isEnabled }.forEach { info ->
            val item = menu.add(
                Menu.NONE,  // groupId
                info.id,          // itemId = same as action id
                Menu.FIRST, // order
                info.title
            )
            item.icon = DrawableUtils.getTintedDrawable(
                context, CardMenuHelper.getIconId(info.id), Color.WHITE
            )
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        }
        val iconColor = ContextCompat.getColor(requireContext(), CommonColors.menuIconColor)
        menuUi.menu.getActions().filter { !it.isEnabled }.forEach { info ->
            val item = menu.add(
                Menu.NONE,
                info.id,
                Menu.FIRST,
                info.title
            )
            item.icon = DrawableUtils.getTintedDrawable(
                context, CardMenuHelper.getIconId(info.id), iconColor
            )
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        MenuStyler.style(menu)
        tintToolbarChildren()
    }

    /**
     * The header's toolbar becomes the activity's support action bar on every bind, and its
     * navigation click runs the activity's back handling.
     */
    private fun setupToolbar() {
        val view = headerView ?: return
        val activity = requireActivity() as AppCompatActivity
        toolbar = view.findViewById(CardIds.toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { activity.onBackPressed() }
        val portrait = isPortrait()
        if (portrait) {
            val color = ContextCompat.getColor(activity, CardColors.toolbarBackground)
            toolbar.setBackgroundColor(color)
            tintToolbarChildren()
        }
        if (portrait) {
            // The activity's status bar color is saved once, before it is first replaced, so
            // onHiddenChanged can restore it.
            if (!statusBarColorSaved) {
                savedStatusBarColor = activity.window.statusBarColor
                statusBarColorSaved = true
            }
            activity.window.statusBarColor = statusBarColor
        }
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Gives every direct child of the toolbar the same item background color.
     */
    private fun tintToolbarChildren() {
        val activity = requireActivity()
        val childCount = toolbar.childCount
        for (i in 0 until childCount) {
            toolbar.getChildAt(i).setBackgroundColor(
                ContextCompat.getColor(activity, CommonColors.toolbarItemBackground)
            )
        }
    }

    /**
     * The card, comments and cover view models are scoped to this fragment; the sign-in view model
     * is scoped to the activity and so shared with it. Callbacks set here outlive view recreation
     * because they are not tied to the view.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orientation = resources.configuration.orientation
        viewModel = ViewModelProviders.of(this).get(LandscapeCardViewModel::class.java).apply {
            deleteConfirmation.addListener { showErrorDialog(it) }
            onProgressViewVisibilityChanged = { onWaitProgress(it) }
            onFinish = { onFinishRequested(it) }
            onShowToast = { showToastMessage(it) }
            secondaryDialogState.addListener { showPicker(it) }
            onWatchAdRequested = { showUnlockScreen() }
        }
        val activity = requireActivity()
        commentsViewModel = ViewModelProviders.of(this).get(CommentsViewModel::class.java)
        coverViewModel = ViewModelProviders.of(this).get(CoverViewModel::class.java).apply {
            photoAuthor.addListener {
                this@LandscapeCardFragment.updateCoverTitle(it)
            }
            statusVisible.addListener {
                updateStatusVisibility(it)
            }
            infoVisible.addListener { updateInfoVisibility(it) }
        }
        signInViewModel = ViewModelProviders.of(activity).get(SignInViewModel::class.java)
        setOptionsMenuEnabled(true)

        viewModel.onEditLandscape = { startRequestedActivity(it) }
    }

    /**
     * Updates the status view, then recomputes whether its wrapper shows.
     */
    private fun updateStatusVisibility(visible: Boolean) {
        val coverStatus = statusView()
        coverStatus?.visibility = if (visible) View.VISIBLE else View.GONE
        updateCoverVisibility()
    }

    /**
     * Same pattern as updateStatusVisibility for the info view.
     */
    private fun updateInfoVisibility(visible: Boolean) {
        infoView()?.visibility = if (visible) View.VISIBLE else View.GONE
        updateCoverVisibility()
    }

    /**
     * Both orientations inflate the same layout; an orientation that is neither portrait nor
     * landscape is only reported, and only in debug builds.
     */
    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        var layout = CardLayouts.fragment
        logInfo("LandscapeOrganizer::LandscapeCardFragment", "doCreateView: isPortrait=${isPortrait()}")
        val orientation = this.resources.configuration.orientation
        var isBadOrientation = false
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                isBadOrientation = false
            }

            Configuration.ORIENTATION_LANDSCAPE -> {
                isBadOrientation = false
            }

            else -> {
                isBadOrientation = true
            }
        }
        if (BuildFlags.isDebug && isBadOrientation) {
            ErrorReporter.report(IllegalStateException("Unexpected orientation value $orientation"))
        }
        var view = inflater.inflate(layout, container, false) as ViewGroup
        rootView = view

        val activity: AppCompatActivity = requireActivity() as AppCompatActivity

        // commitNow adds the reply fragment synchronously, so the replyFragment getter finds it at
        // once.
        val replyFragment = ReplyFragment()
        val ca = rootView.findViewById<ViewGroup>(CardIds.replyContainer)
        childFragmentManager.beginTransaction().add(replyFragment, "ReplyFragment").commitNow()
        replyFragment.bindView(ca)
        myLandscapeCoverShareController = LandscapeCoverShareController(activity)
        recyclerView().setLayoutManager(LinearLayoutManager(activity, RecyclerView.VERTICAL, false))
        recyclerView().addItemDecoration(CardItemDecoration(activity))
        recyclerView().setOnTouchListener { v: View?, event: MotionEvent -> onReplyTouch(event) }

        // SHARED_STABLE_IDS needs stable ids from every adapter, and isolating view types keeps
        // each adapter's view type numbers apart.
        val config = ConcatAdapter.Config.Builder()
            .setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS)
            .setIsolateViewTypes(true)
            .build()

        // Adapter order: header, comments, footer, placeholder
        val b = ConcatAdapter(config)

        // The getters at the end of the class read adapters by index 0 to 3, so this order must
        // stay.
        b.addAdapter(createHeaderAdapter())
        b.addAdapter(CommentsAdapter())

        val onLoadMore = object : RetryViewHolder.RetryListener {
            override fun onRetry() {
                commentsViewModel.loadMore()
            }
        }
        val footerAdapter = FooterViewAdapter()
        footerAdapter.setHasStableIds(true)
        footerAdapter.setRetryListener(onLoadMore)
        b.addAdapter(footerAdapter)
        val placeholderAdapter = PlaceholderViewAdapter()
        placeholderAdapter.setHasStableIds(true)
        b.addAdapter(placeholderAdapter)

        recyclerView().setAdapter(b)
        if (hasScrollToComments()) {
            // Reserve enough space below the comments to scroll them to the top
            val itemSize = resources.getDimensionPixelSize(CardDimens.commentItemHeight)
            val gap = resources.displayMetrics.heightPixels / itemSize + 1
            placeholderAdapter.setCount(gap)
        }

        InsetsHelper.applyInsets(rootView)
        return rootView
    }

    /**
     * Dismisses the dialog, disposes the share controller, clears the thumbnail loader, removes
     * the comment and landscape listeners and stops any rewarded video, then clears headerView
     * before the base class runs.
     */
    override fun onDestroyView() {
        alertDialog?.dismiss()
        alertDialog = null
        myLandscapeCoverShareController.dispose()
        thumbnailLoader?.let {
            it.clear()
            thumbnailLoader = null
        }
        if (MpLogger.rd) {
            signInViewModel.cancelRequest()
        }
        if (commentsViewModel.loading().hasListener(loadingListener)) {
            commentsViewModel.loading().removeListener(loadingListener)
        }
        if (commentsViewModel.comments().hasListener(commentsListener)) {
            commentsViewModel.comments().removeListener(commentsListener)
        }
        rewardedVideoController?.dispose()
        rewardedVideoController = null
        // Bound function references to the same method and receiver compare equal, so these remove
        // what onViewCreated added.
        viewModel.geoBindingViewModel.show.removeListener(::applyGeoDialogState)
        viewModel.geoBindingViewModel.selectedId.removeListener(::updateSelectedSummary)
        viewModel.landscapeItem.removeListener(landscapeChangedListener)
        viewModel.dispose()
        headerView = null
        super.onDestroyView()
    }

    /**
     * Clears every cover listener; the signedIn listener is removed only if the comments view
     * model was created.
     */
    override fun onReadyDestroy() {
        coverViewModel.isLoading.removeAll()
        coverViewModel.isLoaded.removeAll()
        if (::commentsViewModel.isInitialized) {
            commentsViewModel.signedIn().removeListener(signedInListener)
        }
        super.onReadyDestroy()
    }

    /**
     * Sets show back to false so the view model agrees with the dialog the user closed.
     */
    private fun onGeoDialogDismissed(di: DialogInterface?) {
        geoDialog = null
        viewModel.geoBindingViewModel.show.value = false
    }

    /**
     * Acts only when the dialog's presence differs from the requested state: show with no dialog
     * opens one, hide with a dialog dismisses it, and the dismiss listener then clears geoDialog.
     */
    private fun applyGeoDialogState(value: Boolean?) {
        val show = checkNotNull(value)
        val dialog = geoDialog
        if ((dialog != null) != show) {
            if (show) {
                val bd = BindingDialogBuilder(viewModel.geoBindingViewModel, requireActivity())
                bd.dialog.setCancelable(true)
                bd.dialog.let {
                    it.setOnDismissListener { onGeoDialogDismissed(it) }
                    it.show()
                    geoDialog = it
                }
                return
            }
            dialog?.dismiss()
        }
    }

    /**
     * While hidden the saved status bar color comes back, or 0 if portrait setup never saved one.
     * When shown again in portrait the black color is reapplied.
     */
    override fun onHiddenChanged(isHidden: Boolean) {
        val activity = requireActivity()
        val isPortrait = this.isPortrait()
        if (isHidden) {
            activity.window.statusBarColor = savedStatusBarColor
            // An unspecified orientation hands orientation back to the system while hidden. The
            // saved status bar color is restored too.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            return
        }

        if (isPortrait) {
            activity.window.statusBarColor = statusBarColor
        }
    }

    /**
     * Outside the dialog activity an orientation change drops headerView; reset then makes the
     * header adapter bind again, which runs onHeaderViewBound.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientationChanged = orientation != newConfig.orientation
        logInfo(
            "LandscapeOrganizer::LandscapeCardFragment",
            "onConfigurationChanged: isPortrait=${isPortrait()}, orientationChanged=$orientationChanged"
        )
        val isDialog = requireActivity() is LandscapeCardDialogActivity
        if (orientationChanged && !isDialog) {
            headerView = null
        }
        orientation = newConfig.orientation
        headerAdapter.reset()
    }

    /**
     * Purchase state is refreshed on every start, not only at creation.
     */
    override fun onStart() {
        super.onStart()
        viewModel.refreshPurchaseState()
    }

    override fun onResume() {
        super.onResume()

        // A running rewarded video is resumed with the fragment; onPause pauses it the same way.
        val rewardedVideoController = this.rewardedVideoController
        if (rewardedVideoController != null) {
            rewardedVideoController.getViewModel()?.resume()
        }
    }

    override fun onPause() {
        super.onPause()

        val rewardedVideoController = this.rewardedVideoController
        if (rewardedVideoController != null) {
            rewardedVideoController.getViewModel()?.pause()
        }
    }

    /**
     * The view model's UI callbacks are set before initWithArgs so values it produces at init
     * reach them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.landscapeItem.addListener(landscapeChangedListener)
        viewModel.onVideoSectionUpdated = { setPlaceholderVisible(it) }
        viewModel.onOpenButtonUpdated = {
            bindPrimaryButton(it)
        }
        viewModel.onUnlockButtonUpdated = { updateSecondaryItem(it) }
        viewModel.onManifestLoaded = { onManifestLoaded(it) }
        // Without arguments a default card item and the resolved selected location id are used.
        val map = arguments?.let { it.toMap() } ?: mapOf(
            "item" to LandscapeCardController.createCardItem("com.yowindow.village").toJsonString(),
            "locationId" to YoModel.locationManager.resolveId(YoModel.locationManager.selectedId)
        )
        viewModel.initWithArgs(Bundle2(map))
        viewModel.geoBindingViewModel.show.addListener(::applyGeoDialogState)
        viewModel.geoBindingViewModel.selectedId.addListener(::updateSelectedSummary)
        // Without a landscape item no child fragments are added.
        val landscapeInfo = viewModel.landscapeItem.value ?: return
        // Child fragments are added only on first creation; after a restore the fragment manager
        // brings them back, and the getters find them by the same tags.
        if (savedInstanceState == null) {
            val fragment2 = ServerInfoFragment.newInstance(landscapeInfo)
            childFragmentManager.beginTransaction().add(fragment2, "ServerInfoFragment").commit()
            val f = CommentsFragment.newInstance(landscapeInfo.shortId, getHexArgument())
            childFragmentManager.beginTransaction().add(f, "CommentsFragment").commit()
            f.setOnCommentEdited {
                onCommentLoadingStatus(it)
            }
            f.setOnLoadingError { postCommentError(it) }
            val f3 = CommentEditFragment()
            childFragmentManager.beginTransaction().add(f3, "CommentEditFragment").commit()
        }
    }

    /**
     * Same deferral as postCommentError: the footer state is posted when the list is in the middle
     * of a layout.
     */
    private fun onCommentLoadingStatus(status: LoadState) {
        if (recyclerView().isComputingLayout) {
            logDebug(
                "LandscapeOrganizer::LandscapeCardFragment",
                "onCommentLoadingStatusChange: isComputingLayout=${recyclerView().isComputingLayout}"
            )
            recyclerView().post { postCommentStatus(status) }
        } else {
            footerAdapter.setState(status)
        }
    }

    private fun postCommentStatus(value: LoadState) {
        footerAdapter.setState(value)
    }

    /**
     * Results other than RESULT_OK return before the base class sees them. Request code 4 must
     * carry data, which is parsed and passed to onSkyEraser.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Check which request we're responding to and the result code
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 4) {
            val result = ActivityIntents.parseLandscapeResult(checkNotNull(data))
            viewModel.onSkyEraser(result)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A null value fails checkNotNull. With a header bound, portrait updates the cover view model
     * and other orientations reload the thumbnail; switches are rebuilt in both cases.
     */
    private fun onLandscapeChanged(it: LandscapeDetails?) {
        val landscape = checkNotNull(it)
        if (headerView != null) {
            if (isPortrait()) {
                coverViewModel.onItemUpdated(landscape)
            } else {
                setupCoverImage()
            }
        }
        bindSwitches(landscape)
    }

    /**
     * The author's name fills the {0} placeholder of the reply prompt.
     */
    private fun onReplyRequested(commentPosition: Int, item: LogEntry) {
        val text = Translator.format("Reply to {0}", item.author.name)
        runWhenCommentReady(commentPosition) {
            sendReply(item, text, commentPosition)
        }
    }

    // A tap on the list closes an open reply editor
    private fun onReplyTouch(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && replyFragment.isComposerVisible) {
            replyFragment.hideComposer()
            return true
        }
        return false
    }

    /**
     * Each getter reads the ConcatAdapter by the index set in createContentView: 0 header, 1
     * comments, 2 footer, 3 placeholder.
     */
    private val headerAdapter: HeaderViewAdapter
        get() = concatAdapter().adapters[0] as HeaderViewAdapter
    private val placeholderAdapter: PlaceholderViewAdapter
        get() = concatAdapter().adapters[3] as PlaceholderViewAdapter
    private val footerAdapter: FooterViewAdapter
        get() = concatAdapter().adapters[2] as FooterViewAdapter
    private val commentAdapter: CommentsAdapter
        get() = concatAdapter().adapters[1] as CommentsAdapter
    /**
     * Each getter finds its child fragment by tag; the cast fails if that fragment was never
     * added.
     */
    private val serverInfoFragment: ServerInfoFragment
        get() = childFragmentManager.findFragmentByTag("ServerInfoFragment") as ServerInfoFragment
    private val commentsFragment: CommentsFragment
        get() = childFragmentManager.findFragmentByTag("CommentsFragment") as CommentsFragment
    private val replyFragment: ReplyFragment
        get() = childFragmentManager.findFragmentByTag("ReplyFragment") as ReplyFragment
    private val commentEditFragment: CommentEditFragment
        get() = childFragmentManager.findFragmentByTag("CommentEditFragment") as CommentEditFragment

    /**
     * A null or empty title hides the title view; a click on it goes to the cover view model's
     * photo author callback.
     */
    private fun updateCoverTitle(title: String?) {
        titleView()?.setVisibleOrGone(!title.isNullOrEmpty())
        titleView()?.text = title
        titleView()?.setOnClickListener { onCoverTitleClicked(it) }
    }

    private fun onSwitchChanged(index: Int, button: CompoundButton, isChecked: Boolean) {
        viewModel.onPropertyChanged(index, isChecked)
    }

    /**
     * The next layout pass, after the composer is shown, scrolls the replied comment back to the
     * bottom of the visible list.
     */
    private fun sendReply(a: LogEntry, initialValue: String, commentPosition: Int) {
        recyclerView().doOnLayout { onLayoutReady(commentPosition) }
        replyFragment.showComposer(a, initialValue)
    }

    private fun onSignInClicked(view: View?) {
        signInViewModel.onSignIn()
    }

    private fun onLayoutReady(commentPosition: Int) {
        val recycler = recyclerView()
        val height = recyclerView().height
        logInfo("LandscapeOrganizer::LandscapeCardFragment", "onGlobalLayout: " + recycler + " " + height)
        scrollItemToBottom(commentPosition)
    }

    /**
     * Dismissing the dialog tells the comments view model the name was cancelled; confirming
     * stores the entered name.
     */
    private fun showNameDialog(initialValue: String) {
        val b = TextInputDialog(requireActivity()).apply {
            onDismissed = { commentsViewModel.onNameCancel() }
            onConfirmed = { this@LandscapeCardFragment.onNameEntered(it) }
        }
        b.build(
            Translator.translate("Enter your name"),
            Translator.translate("Name"),
            initialValue,
            16
        ).show()
    }

    /**
     * TVs get an unlock dialog for the landscape id; other devices open the store for a result.
     */
    private fun showUnlockScreen() {
        logInfo("LandscapeOrganizer::LandscapeCardFragment", "showUnlockScreen")
        if (Device.isTv()) {
            UnlockDialogBuilder(requireActivity()).create(checkNotNull(viewModel.landscapeItem.value).landscapeId).show()
            return
        }
        StoreLauncher.openStoreForResult(requireActivity(), 1, -1)
    }

    /**
     * Does nothing when the manifest has no surprise menu. Labels are translated and the emoji
     * becomes the item badge; map keeps the order, so a picked index points at the same entry in
     * items.
     */
    private fun showSurpriseMenu() {
        val details = viewModel.landscapeItem.value
        val surpriseMenu = details?.landscapeInfo?.manifest?.surpriseMenuUi
        if (surpriseMenu == null) {
            return
        }
        val items = surpriseMenu.children
        val menuItems = items.map {
            ListItem(it.id, null, Translator.translate(it.label)).apply {
                badge = it.emoji
            }
        }.toMutableList()

        val context = requireActivity()
        val menu = ListDialogs.createSurpriseDialog(context, MenuListAdapter(context, menuItems)) {
            selectSurpriseItem(items, it)
        }
        menu.show()
    }

    private fun selectSurpriseItem(
        items: List<LandscapeSurpriseMenuItem>,
        index: Int
    ) {
        val id = items[index].id
        viewModel.openSurprise(id)
    }

    private fun onCoverTitleClicked(it: View?) {
        coverViewModel.invokePhotoAuthorCallback()
    }

    /**
     * Not cancelable, so it stays until hideProgress runs.
     */
    private fun showWaitProgress() {
        val message = Translator.translate("Please wait...")
        val pv = progressView()
        pv.text = message
        pv.isCancelable = false
        pv.setVisibleOrGone(true)
    }

    private fun hideProgress() {
        progressView().setVisibleOrGone(false)
    }

    /**
     * A waiting share consumes this event and returns, so the menu and cover are not refreshed by
     * it; otherwise the menu is rebuilt and the cover view model gets the new info.
     */
    private fun onManifestLoaded(isSuccess: Boolean) {
        if (sharePending) {
            logInfo("LandscapeOrganizer::LandscapeCardFragment", "onManifestLoaded: resuming a pending share ...")
            sharePending = false
            if (isSuccess) {
                startShare()
            } else {
                showToast(null)
            }
            return
        }
        val landscape = viewModel.landscapeItem.value ?: return
        invalidateMenu()
        val info = landscape.landscapeInfo ?: return
        coverViewModel.onLandscapeInfoUpdated(info)
    }

    /**
     * The icon is removed and the click handler set only when the button is visible.
     */
    private fun bindPrimaryButton(state: ProgressState) {
        val binding = headerView ?: return
        val button = binding.findViewById<MaterialButton>(CardIds.primaryButton) ?: return
        button.setVisibleOrGone(state.visible)
        if (state.visible) {
            button.setIcon(null)
            button.text = state.text
            button.setOnClickListener { onPrimaryButtonClick(it) }
        }
    }

    private fun onPrimaryButtonClick(view: View) {
        viewModel.onOpenAction()
    }

    /**
     * Like bindPrimaryButton, but this button gets an icon and its click goes to onUnlockClicked.
     */
    private fun updateSecondaryItem(state: ProgressState) {
        val binding = headerView ?: return
        val button = binding.findViewById<MaterialButton>(CardIds.secondaryButton) ?: return
        button.setVisibleOrGone(state.visible)
        if (state.visible) {
            button.text = state.text
            button.setIcon(ContextCompat.getDrawable(requireContext(), CommonDrawables.secondaryButtonIcon))
            button.setOnClickListener { onSecondaryButtonClick(it) }
        }
    }

    private fun onSecondaryButtonClick(view: View) {
        viewModel.onUnlockClicked()
    }

    /**
     * When the request data cannot become a bundle, nothing is started. The request's own code is
     * used so onActivityResult can tell the result apart.
     */
    private fun startRequestedActivity(request: MapRequest) {
        val bundle = request.data.toMap()?.let { toBundle(it) } ?: return
        val intent = ActivityIntents.buildOpenIntent(requireContext(), Uri.parse(request.url), bundle)
        startActivityForResult(intent, request.code)
    }

    private fun onFinishRequested(data: DoneResult) {
        val resultCode = data.resultCode
        val resultData = toBundle(data.extras.toMap())
        val uri = data.uri
        finishWithResult(resultCode, resultData, uri?.let { Uri.parse(it) })
    }

    /**
     * The fragment's arguments are copied first and the result bundle second, so result keys
     * overwrite arguments with the same name; the activity is then finished with the code.
     */
    private fun finishWithResult(code: Int, bundle: Bundle?, uri: Uri?) {
        logInfo("LandscapeOrganizer::LandscapeCardFragment", "finishWithCode: code=$code")
        val activity = requireActivity()
        val intent = Intent()
        val arguments = arguments
        if (arguments != null) {
            intent.putExtras(arguments)
        }
        intent.putExtras(bundle)
        if (uri != null) {
            intent.data = uri
        }
        activity.setResult(code, intent)
        activity.finish()
    }
}

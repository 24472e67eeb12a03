/*
 * Shows the landscape organizer as a leanback browse screen driven by LandscapeOrganizerViewModel.
 * onCreate wires the view model's callbacks to handlers. These rebuild all rows when categories
 * load, redraw one row on a category state change, move the selection and toggle the progress bar.
 * They also show or dismiss the unlock dialog and start the card activity. Each category becomes a
 * ListRow of cards, and every card's clicks and thumbnail requests go through one shared
 * LandscapeCardListener to the view model and thumbnail loader. Activity results are translated
 * and handed back to the view model.
 */
package app.tv.organizer

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import androidx.lifecycle.ViewModelProvider
import app.background.AppHost
import ui.callback.ItemViewBinder
import dialogs.UnlockDialogBuilder
import app.intent.applyIntent
import i18n.Localizer
import app.data.Bundle2
import app.ui.intent.DimensionUtils
import app.ui.intent.toBundle
import app.ui.intent.toMap
import rs.core.event.EventDispatcher
import rs.core.log
import rs.lib.mp.pixi.Size
import thumbnail.ViewThumbnailLoader
import ui.ActivityResult
import ui.ButtonState
import app.map.MapRequest
import uimodel.ProgressState
import app.settings.CategoryPosition
import app.settings.CategoryViewItem
import app.settings.LandscapeCategoryState
import app.settings.LandscapeOrganizerViewModel
import app.settings.LandscapeViewItem
import app.settings.LandscapeDialogState as UnlockDialogState
import yo.app.R
import landscape.ui.LandscapeViewModelFactory
import yo.host.ui.landscape.card.LandscapeCardActivity

class OrganizerBrowseFragment : BrowseSupportFragment() {
  private val rowPresenter = ListRowPresenter()
  private lateinit var viewModel: LandscapeOrganizerViewModel
  /**
   * The getter builds a new empty adapter on every access, so each population starts with no rows.
   */
  private val itemAdapter: ArrayObjectAdapter
    get() = ArrayObjectAdapter(rowPresenter)
  private var unlockDialog: AlertDialog? = null
  /** Dispatched once onCreate has made the view model, on the activity's store. */
  val onCreated = EventDispatcher<Any?>()
  private lateinit var thumbnailLoader: ViewThumbnailLoader
  /**
   * Created on first use and shared by every card presenter.
   */
  private val cardModel = lazy {
    LandscapeCardListener()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    log("LandscapeOrganizerBrowseFragment", "onCreate")
    // When the host is not ready, onCreate stops here, leaving the view model and loader
    // uninitialized and onCreated undispatched.
    if (!AppHost.readinessChecker.isReady()) return
    val owner = requireActivity()
    title = Localizer.localize("Landscapes")
    setHeaderPresenterSelector(CategoryPresenterSelector())
    // 200 dp converted to pixels for the owner activity, used as a square thumbnail size.
    val thumbnailSize = DimensionUtils.dpToPx(owner, 200)
    thumbnailLoader = ViewThumbnailLoader(owner).apply {
      placeholderRes = R.drawable.tv_landscape_thumb_placeholder
      // The frame transformation is off and each finished load notifies the view model through
      // cancelPendingUnlock.
      transformEnabled = false
      this.thumbnailSize = Size(thumbnailSize.toFloat(), thumbnailSize.toFloat())
      eventSignal.addListener { cancelPendingUnlock() }
    }
    val factory = LandscapeViewModelFactory.factory
    viewModel = ViewModelProvider(owner, factory)[LandscapeOrganizerViewModel::class.java]
    // These hooks are assigned before onViewCreated is called, so any callback invoked from that
    // call finds them set.
    viewModel.onCategoryStateChanged = { relayItemState(it) }
    viewModel.onCategoriesLoaded = ::handleCategoriesLoaded
    viewModel.onProgressStateChanged = { handleProgressState(it) }
    viewModel.onShowUnlockDialog = { relayUnlockState(it) }
    viewModel.onOpenActivity = { relayActivityRequest(it) }
    viewModel.onScrollToItem = { relayScrollState(it) }
    // Saved state becomes a Bundle2 map, or an empty Bundle2 on a fresh start. The same object
    // feeds both createParams and onViewCreated.
    val bundle = savedInstanceState?.let { Bundle2(it.toMap()) } ?: Bundle2()
    val params = LandscapeOrganizerViewModel.createParams(bundle)
    viewModel.onViewCreated(params, bundle)
    onCreated.dispatch(this)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    val activityResult = ActivityResult(requestCode, toResultCode(resultCode))
    activityResult.applyIntent(data)
    viewModel.onActivityResult(activityResult)
  }

  /**
   * RESULT_OK (-1) becomes 10 and RESULT_CANCELED (0) becomes 11. Any other code, for example 1,
   * passes through unchanged.
   */
  private fun toResultCode(value: Int): Int = when (value) {
      Activity.RESULT_OK -> 10
      Activity.RESULT_CANCELED -> 11
      else -> value
  }

  private fun relayItemState(stateChange: LandscapeCategoryState) {
    handleItemState(stateChange)
  }

  private fun relayUnlockState(stateChange: UnlockDialogState) {
    handleUnlockState(stateChange)
  }

  private fun relayActivityRequest(stateChange: MapRequest) {
    startCardActivity(stateChange)
  }

  private fun relayScrollState(stateChange: CategoryPosition) {
    handleScrollState(stateChange)
  }

  override fun onStart() {
    super.onStart()
    log("LandscapeOrganizerBrowseFragment", "onStart")
  }

  /**
   * Null states are ignored. A hidden state dismisses the current dialog, if there is one, and
   * drops the reference.
   */
  private fun handleUnlockState(stateChange: ButtonState?) {
    if (stateChange == null) return
    if (stateChange.isVisible) showUnlockDialog(stateChange) else unlockDialog?.run {
      dismiss()
      clearUnlockDialog()
    }
  }

  private fun showUnlockDialog(stateChange: ButtonState) {
    val requireContext = requireActivity()
    val builder = UnlockDialogBuilder(requireContext)
    builder.onDismiss.addListener { clearUnlockDialog() }
    // The cast requires a visible state to be an UnlockDialogState, and its landscapeId is passed
    // to create.
    unlockDialog = builder.create((stateChange as UnlockDialogState).landscapeId).apply { show() }
  }

  private fun clearUnlockDialog() {
    unlockDialog = null
  }

  private fun handleItemState(stateChange: LandscapeCategoryState) {
    // Expanded states need no redraw. Otherwise only the row at the category's index is redrawn,
    // and an unknown id (index -1) or a missing list does nothing.
    if (stateChange.isExpanded) return
    val i = (viewModel.categories.value as List<CategoryViewItem>?)?.indexOfFirst { it.id == stateChange.categoryId } ?: return
    if (i < 0) return
    (adapter as ArrayObjectAdapter).notifyArrayItemRangeChanged(i, 1)
  }

  private fun handleCategoriesLoaded() {
    log("LandscapeOrganizerBrowseFragment", "onCategoriesLoaded")
    populateFromViewModel()
  }

  private fun handleScrollState(stateChange: CategoryPosition) {
    val index = (viewModel.categories.value as List<CategoryViewItem>?)?.indexOfFirst { it.id == stateChange.categoryId } ?: return
    log("LandscapeOrganizerBrowseFragment", "onScrollStateChange: vertical=$index horizontal=${stateChange.position}")
    // Only vertical changes move the selected row; the horizontal position is just logged.
    if (stateChange.isVertical) {
      setSelectedPosition(index)
    }
  }

  private fun handleProgressState(stateChange: ProgressState) {
    if (stateChange.visible) progressBarManager.show() else progressBarManager.hide()
  }

  private fun populateFromViewModel() {
    // Does nothing until the view model holds a category list.
    val categories = (viewModel.categories.value as List<CategoryViewItem>?) ?: return
    populateItems(categories)
  }

  private fun populateItems(value: List<CategoryViewItem>) {
    log("LandscapeOrganizerBrowseFragment", "populateItems: categories=${value.size}")
    // Rows are rebuilt from scratch. Each category becomes a ListRow with a localized header, and
    // each card keeps its index within that category, so the third landscape in a category gets
    // position 2.
    adapter = itemAdapter
    val rowsAdapter = checkNotNull(adapter) as ArrayObjectAdapter
    value.forEach { categoryItem ->
      val cardsAdapter = ArrayObjectAdapter(LandscapeCardPresenter(getCardModel())).apply {
        categoryItem.items.forEachIndexed { index, item ->
          add(LandscapeCardItem(index, categoryItem, item))
        }
      }
      val row = ListRow(HeaderItem(Localizer.localize(categoryItem.title)), cardsAdapter)
      rowsAdapter.add(row)
    }
  }

  private fun getCardModel(): ItemViewBinder {
    return cardModel.value
  }

  /**
   * Forwards card events to the view model and the thumbnail loader. onItemChanged goes to
   * onItemDeleted, and no card is ever reported as selectable.
   */
  private inner class LandscapeCardListener : ItemViewBinder {
    override fun bindItem(position: Int, item: LandscapeViewItem) {
      viewModel.onItemClick(position, item)
    }

    override fun onItemChanged(item: LandscapeViewItem) {
      viewModel.onItemDeleted(item)
    }

    override fun isItemSelectable(position: Int, item: LandscapeViewItem): Boolean {
      return false
    }

    override fun loadItemImage(position: Int, item: LandscapeViewItem, thumbnail: ImageView) {
      thumbnailLoader.loadInto(position, item, thumbnail)
    }
  }

  class CategoryPresenterSelector : PresenterSelector() {
    /**
     * Returns a new CategoryPresenter for every item, whatever its type.
     */
    override fun getPresenter(item: Any): Presenter {
      return CategoryPresenter()
    }
  }

  private fun startCardActivity(stateChange: MapRequest) {
    // Only request code 16 launches LandscapeCardActivity. The request data become intent extras,
    // and the same code is used as the request code, so the result comes back through
    // onActivityResult.
    if (stateChange.code == 16) {
      val intent = Intent(context, LandscapeCardActivity::class.java)
      toBundle(stateChange.data.toMap()).let { bundle ->
        intent.putExtras(bundle)
        startActivityForResult(intent, stateChange.code)
      }
    }
  }

  private fun cancelPendingUnlock() {
    viewModel.onThumbnailLoadingFinished()
  }
}

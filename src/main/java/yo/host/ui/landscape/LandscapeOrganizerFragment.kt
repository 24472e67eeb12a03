/*
 * Builds the landscape organizer page on a view model: onViewCreated wires the view model's
 * callbacks and observable values to the category list, the current-landscape section, the
 * selection bar and the dialogs, then starts the view model with the fragment's arguments and any
 * saved state. Category rows hold a horizontal list of landscape rows, and each row passes taps
 * and long presses back to the view model. Screens opened for a result are bracketed by
 * backPressedSignal before and resultSignal after, and the result reaches the view model under its
 * own codes. The listeners added in onViewCreated are removed in onDestroyView, before the view is
 * gone.
 */
package yo.host.ui.landscape

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.data.Bundle2
import app.intent.applyIntent
import app.map.MapRequest
import app.settings.ActionModeState
import app.settings.CategoryViewItem
import app.settings.CurrentLandscapeSectionState
import app.settings.FlagBox
import app.settings.LandscapeItemAction
import app.settings.LandscapeOrganizerViewModel
import app.settings.LandscapeViewItem
import app.state.LoadingState
import app.ui.LandscapeItem
import app.ui.intent.IntentHelper
import app.ui.intent.dpToPx
import app.ui.intent.toBundle
import app.ui.intent.toMap
import dialogs.UnlockDialogBuilder
import i18n.Localizer
import landscape.ui.LandscapeViewModelFactory
import permissions.PermissionChecker.Companion.getPermissionName
import photo.PhotoPickIntents
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.lib.mp.pixi.Size
import thumbnail.ViewThumbnailLoader
import ui.ActivityResult
import ui.ButtonState
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardActivity

/**
 * The phone's landscape organizer page, as LandscapeOrganizerController and
 * LandscapeOrganizerActivity use it: it tells when it is attached and detached, signals before it
 * opens another screen (backPressedSignal) and after that screen answers (resultSignal), hosts a
 * category's "more" page in R.id.landscape_categories_fragment, and runs its view model from its
 * arguments: the current landscape with its actions, the categories with their landscapes (a tap
 * goes to the view model, a long press starts the selection of author and recent ones), the
 * selection bar with its actions and the delete dialog, the add menu, the unlock dialog, and the
 * screens the view model asks for by request code. Of those, the card (16), the photo picker (3),
 * the file picker (4), the sky eraser (7), the storage folder picker (11 to 13) and web pages open;
 * the camera (2) and the sky-edge eraser (9) are declared nowhere in the code (README).
 */
class LandscapeOrganizerFragment : Fragment() {
    /**
     * Sends this fragment to its listeners on each attach to a context.
     */
    val onAttachSignal = EventDispatcher<Fragment>()
    val onDetachSignal = EventDispatcher<Any?>()
    val backPressedSignal = EventDispatcher<Any?>()
    /**
     * Fires once for each backPressedSignal this page sends before leaving for another screen or a
     * permission prompt: when the answer comes, or at once when no activity can open the intent.
     */
    val resultSignal = EventDispatcher<Any?>()

    /**
     * Set in onViewCreated. onSaveInstanceState and onDestroy check it first, since both can run
     * when no view was ever created.
     */
    private lateinit var viewModel: LandscapeOrganizerViewModel
    private lateinit var thumbnailLoader: ViewThumbnailLoader
    private val categoriesAdapter = CategoriesAdapter()
    private var deleteDialog: AlertDialog? = null

    override fun onAttach(context: android.content.Context) {
        super.onAttach(context)
        onAttachSignal.dispatch(this)
    }

    override fun onDetach() {
        super.onDetach()
        onDetachSignal.dispatch(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.landscape_organizer_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the same view model lives on across view rebuilds while the
        // fragment stays.
        viewModel = ViewModelProvider(this, LandscapeViewModelFactory.create())[LandscapeOrganizerViewModel::class.java]
        // A 96 dp square in this screen's pixels, the size the thumbnails are made at.
        val size = dpToPx(96, requireContext())
        thumbnailLoader = ViewThumbnailLoader(requireContext()).apply {
            thumbnailSize = Size(size, size)
            // a thumbnail made from a landscape's own files is ready: its row shows it
            eventSignal.addListener { categoriesAdapter.notifyDataSetChanged() }
        }
        val list = view.findViewById<RecyclerView>(R.id.categories)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = categoriesAdapter
        // The categories come in as a whole, so the whole list is redrawn.
        viewModel.onCategoriesLoaded = { categoriesAdapter.notifyDataSetChanged() }
        viewModel.onCategoryStateChanged = { refreshCategory(it.categoryId) }
        viewModel.itemChangedEvent.add(itemListener)
        // A category id that is not in the list (index -1) leaves the scroll position as it is.
        viewModel.onScrollToItem = { position -> categoryIndex(position.categoryId).takeIf { it >= 0 }?.let { list.scrollToPosition(it) } }
        viewModel.onScrollToCategory = { list.scrollToPosition(it) }
        // Only a state marked visible opens the dialog. A hidden one closes nothing here.
        viewModel.onShowUnlockDialog = { state -> if (state.isVisible) UnlockDialogBuilder(requireActivity()).create(state.landscapeId).show() }
        viewModel.onShowDeleteLandscapesDialog = { state -> showDeleteDialog(state.isVisible) }
        viewModel.onProgressStateChanged = { show(view.findViewById(R.id.progress), it.visible) }
        viewModel.onShowcaseStateChanged = { state -> showShowcaseState(view.findViewById(R.id.showcase_retry), state) }
        // The toast's duration is a flag: true gives the long toast and false the short one.
        viewModel.onShowToast = { Toast.makeText(requireContext(), it.text, if (it.duration) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show() }
        viewModel.onShowPermissionDialog = { request ->
            val names = request.permissions.map { it.getPermissionName() }.toTypedArray()
            backPressedSignal.dispatch(null)
            requestPermissions(names, request.requestCode)
            pendingPermission = request
        }
        viewModel.onOpenActivity = { openActivity(it) }
        viewModel.title.add(titleListener)
        viewModel.currentLandscapeSection.add(currentLandscapeListener)
        viewModel.selectionModeState.add(selectionModeListener)
        viewModel.addMenuState.add(addMenuListener)
        view.findViewById<View>(R.id.selection_cancel).setOnClickListener { viewModel.onCancelSelectionClick() }
        // With no arguments an empty bundle is used. The view model builds its params from the
        // arguments as a map.
        val params = LandscapeOrganizerViewModel.createParams(Bundle2((arguments ?: Bundle.EMPTY).toMap()))
        // Null on a first creation. Otherwise it holds what saveState wrote in
        // onSaveInstanceState.
        val savedState = savedInstanceState?.let { Bundle2(it.toMap()) }
        viewModel.onViewCreated(params, savedState)
    }

    /**
     * A null action redraws nothing. Otherwise only the category the action names is redrawn.
     */
    private val itemListener = ChangeListener<LandscapeItemAction?> { action -> if (action != null) refreshCategory(action.category) }
    /**
     * Each of these listeners calls requireView(), which throws once the view is destroyed. That
     * is why onDestroyView removes them.
     */
    private val titleListener = ChangeListener<String?> { requireView().findViewById<TextView>(R.id.title).text = it }
    /**
     * The view model is expected never to publish null here; checkNotNull throws if it does.
     */
    private val currentLandscapeListener = ChangeListener<CurrentLandscapeSectionState?> { showCurrentLandscape(requireView(), checkNotNull(it)) }
    private val selectionModeListener = ChangeListener<ActionModeState?> { showSelectionMode(requireView(), checkNotNull(it)) }
    /**
     * The menu shows only when the box holds a state.
     */
    private val addMenuListener = ChangeListener<FlagBox?> { box -> box?.state?.let { showAddMenu(it) } }

    private fun show(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * No categories loaded yet reads as an empty list, so the adapters show nothing.
     */
    private fun categories(): List<CategoryViewItem> = viewModel.categories.value ?: emptyList()

    private fun categoryIndex(categoryId: String) = categories().indexOfFirst { it.id == categoryId }

    /** A category's row is drawn again; one that left the list (or is new) redraws the list. */
    private fun refreshCategory(categoryId: String) {
        val index = categoryIndex(categoryId)
        // A known category has just its row rebound. Any other case rebinds every row.
        if (index >= 0 && categoriesAdapter.itemCount == categories().size) {
            categoriesAdapter.notifyItemChanged(index)
        } else {
            categoriesAdapter.notifyDataSetChanged()
        }
    }

    private fun showCurrentLandscape(view: View, state: CurrentLandscapeSectionState) {
        val item = state.currentItem
        show(view.findViewById(R.id.current_landscape), item != null)
        view.findViewById<TextView>(R.id.current_landscape_name).text = item?.name ?: ""
        // the actions menu of the current landscape: the card (Properties, Comments), the editors
        showActions(view.findViewById(R.id.current_landscape_actions), state.actionModeState) { id ->
            if (id == 16777216) viewModel.onCurrentLandscapeMenuItemClick(id) else viewModel.onCurrentLandscapeAction(id)
        }
    }

    private fun showSelectionMode(view: View, state: ActionModeState) {
        show(view.findViewById(R.id.selection_bar), state.isEnabled)
        showActions(view.findViewById(R.id.selection_actions), state) { viewModel.onShowcaseAction(it) }
    }

    private fun showActions(container: ViewGroup, state: ActionModeState, onClick: (Int) -> Unit) {
        // The buttons are built again on each state change. Clearing first keeps earlier buttons
        // from piling up.
        container.removeAllViews()
        for (action in state.menu.getActions()) {
            val button = Button(container.context)
            button.text = action.title
            // A disabled action still gets a button, shown as disabled.
            button.isEnabled = action.isEnabled
            button.setOnClickListener { onClick(action.id) }
            container.addView(button)
        }
    }

    /** Asked while landscapes are marked and Delete was chosen: Delete removes them. */
    private fun showDeleteDialog(visible: Boolean) {
        // Any open dialog is closed first, so at most one is on screen, and a hidden state only
        // closes it.
        deleteDialog?.dismiss()
        deleteDialog = null
        if (!visible) return
        deleteDialog = AlertDialog.Builder(requireContext())
            .setMessage(Localizer.translate("Delete selected landscapes?"))
            .setPositiveButton(Localizer.translate("Delete")) { _, _ -> viewModel.onDeleteSelectedClick() }
            .setNegativeButton(Localizer.translate("Cancel"), null)
            .show()
    }

    private fun showAddMenu(state: ButtonState) {
        // With no items, or with a hidden state, no menu opens.
        val items = state.items ?: return
        if (!state.isVisible) return
        val labels = items.map { it.toString() }.toTypedArray<CharSequence>()
        // Each item's label is its toString(), and the tapped item is cast to LandscapeItem before
        // it goes to the view model.
        AlertDialog.Builder(requireContext()).setItems(labels) { _, which -> viewModel.onAddMenuItemClick(items[which] as LandscapeItem) }.show()
    }

    /** The showcase's server categories: on an error, a retry. */
    private fun showShowcaseState(retry: Button, state: LoadingState) {
        // The retry button is shown only while the load is in error.
        show(retry, state.isError())
        retry.text = Localizer.translate("Retry")
        retry.setOnClickListener { viewModel.onRetryShowcaseLoad() }
    }

    private var pendingPermission: app.ui.event.PermissionRequest? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A result with nothing pending is ignored, and so is the signal. A pending request is
        // cleared before its callback runs.
        val request = pendingPermission ?: return
        pendingPermission = null
        resultSignal.dispatch(null)
        // The callback only runs when the request code matches the one that was asked for.
        if (request.requestCode == requestCode) request.callback?.handleResult(grantResults)
    }

    private fun openActivity(request: MapRequest) {
        // Codes are tried in order, and a URL is used only when no code matched. Example: code 12
        // opens the folder picker even if a URL is also set.
        val intent = when {
            request.code == 16 -> Intent(requireContext(), LandscapeCardActivity::class.java).putExtras(toBundle(request.data.toMap()))
            request.code == 3 -> PhotoPickIntents.pickImageIntent()
            request.code == 4 -> IntentHelper.createOpenDocumentIntent()
            request.code in 11..13 -> IntentHelper.createOpenTreeIntent()
            // the sky eraser ("Edit Landscape") on the landscape the request names
            request.code == 7 -> app.landscape2.LandscapeIntents.buildOpenIntent(requireContext(), Uri.parse(checkNotNull(request.data.getString("landscapeId"))), null)
            request.url != null -> Intent(Intent.ACTION_VIEW, Uri.parse(request.url))
            else -> return
        }
        backPressedSignal.dispatch(null)
        // The view model is told before the launch, so it already knows the request when
        // onActivityResult returns.
        viewModel.onActivityOpened(request)
        try {
            startActivityForResult(intent, request.code)
        } catch (e: ActivityNotFoundException) {
            // No activity can take the intent, so resultSignal balances the backPressedSignal sent
            // just before.
            resultSignal.dispatch(null)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultSignal.dispatch(null)
        // the platform's OK and Canceled are the view model's 10 and 11; a screen's own codes (the card's) pass
        val code = when (resultCode) { Activity.RESULT_OK -> 10; Activity.RESULT_CANCELED -> 11; else -> resultCode }
        val result = ActivityResult(requestCode, code)
        // Any extras or data in the returned intent are copied onto the result.
        result.applyIntent(data)
        if (requestCode == 16) viewModel.onLandscapeCardResult(result) else viewModel.onActivityResult(result)
        // An eraser result that is OK and carries data is passed on twice: first through
        // onActivityResult above, then parsed here. Example: code 7 with RESULT_OK and data gives
        // onActivityResult(7, 10) and then handleEraserResult.
        if (requestCode == 7 && resultCode == Activity.RESULT_OK && data != null) viewModel.handleEraserResult(requestCode, app.landscape2.LandscapeIntents.parseLandscapeResult(data))
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Tracks the hide and show that a fragment transaction applies, not attach and detach.
        if (hidden) viewModel.onHideFragment() else viewModel.showFragment()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The view model is only set once a view has been created. Before that, nothing of its
        // state is saved.
        if (!::viewModel.isInitialized) return
        val out = Bundle2()
        viewModel.saveState(out)
        // The view model's state is added beside what the fragment already saved, under the view
        // model's own keys.
        outState.putAll(app.ui.intent.toBundle(out.toMap()))
    }

    override fun onDestroyView() {
        viewModel.itemChangedEvent.remove(itemListener)
        viewModel.title.remove(titleListener)
        viewModel.currentLandscapeSection.remove(currentLandscapeListener)
        viewModel.selectionModeState.remove(selectionModeListener)
        viewModel.addMenuState.remove(addMenuListener)
        // An open delete dialog would outlive the view, so it is closed here.
        deleteDialog?.dismiss()
        viewModel.onViewDestroyed()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // The view model is told to dispose only if a view was ever created and set it.
        if (::viewModel.isInitialized) viewModel.onDisposeFragment()
        super.onDestroy()
    }

    /** Back first closes the organizer's own state (selection mode); true when it did. */
    fun handlesBackPress(): Boolean = viewModel.onBackPressed()

    private inner class CategoriesAdapter : RecyclerView.Adapter<CategoryHolder>() {
        // Reads the view model's current categories on every call, so it always matches the latest
        // list.
        override fun getItemCount() = categories().size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            CategoryHolder(LayoutInflater.from(parent.context).inflate(R.layout.landscape_organizer_category, parent, false))

        // Each category's row is bound from the list as it stands at bind time.
        override fun onBindViewHolder(holder: CategoryHolder, position: Int) = holder.bind(categories()[position])
    }

    /** A category: its title, its buttons and its landscapes in a row. */
    private inner class CategoryHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The landscapes of one category scroll side by side, in a nested list of their own.
         */
        private val items = view.findViewById<RecyclerView>(R.id.items)
        private val adapter = ItemsAdapter()

        init {
            items.layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
            items.adapter = adapter
        }

        fun bind(category: CategoryViewItem) {
            itemView.findViewById<TextView>(R.id.title).text = category.title
            val more = itemView.findViewById<Button>(R.id.more)
            // "More" shows only when the category allows it and has at least one landscape.
            show(more, category.showMore && category.items.isNotEmpty())
            more.text = Localizer.translate("More")
            more.setOnClickListener { viewModel.onMoreClick(category) }
            // The add button always goes to the view model's onAddClick. Which categories show it
            // is up to showAdd.
            itemView.findViewById<View>(R.id.add).let { show(it, category.showAdd); it.setOnClickListener { viewModel.onAddClick() } }
            val restore = itemView.findViewById<Button>(R.id.restore)
            show(restore, category.showRestore)
            restore.text = Localizer.translate("Restore")
            restore.setOnClickListener { viewModel.onRestoreUserItemsClick() }
            // A recycled holder takes the new category, and its whole inner list is rebound.
            adapter.category = category
            adapter.notifyDataSetChanged()
        }
    }

    private inner class ItemsAdapter : RecyclerView.Adapter<ItemHolder>() {
        var category: CategoryViewItem? = null

        /**
         * No category bound yet means no rows.
         */
        override fun getItemCount() = category?.items?.size ?: 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.landscape_organizer_item, parent, false))

        /**
         * Rows are only asked for when the count is above zero, so a category is set by then.
         */
        override fun onBindViewHolder(holder: ItemHolder, position: Int) = holder.bind(position, checkNotNull(category).items[position])
    }

    /** A landscape: a tap goes to the view model, a long press may start the selection. */
    private inner class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(index: Int, item: LandscapeViewItem) {
            // a listed file not read yet (a stub) is read now, and comes back as an item change
            if (item.isPending) viewModel.onItemDeleted(item)
            itemView.findViewById<TextView>(R.id.title).text = item.name
            // A marked landscape gets one highlight and a selected one another. Marked wins when
            // both hold. Any other row gets 0, no colour.
            itemView.setBackgroundColor(if (item.isMarked) 0xFF3D6FB4.toInt() else if (item.isSelected) 0xFF707A84.toInt() else 0)
            val thumbnail = itemView.findViewById<ImageView>(R.id.thumbnail)
            // Rows are recycled, so the old image is cleared first. Otherwise another landscape's
            // thumbnail could stay until the load finishes.
            thumbnail.setImageDrawable(null)
            // Only items with a thumbnail URL are loaded. The others stay blank.
            if (!item.thumbnailUrl.isNullOrEmpty()) thumbnailLoader.loadInto(index, item, thumbnail)
            itemView.setOnClickListener { viewModel.onItemClick(index, item) }
            // The view model's answer decides whether the long press counts as handled.
            itemView.setOnLongClickListener { viewModel.isAuthorLandscapeChanged(index, item) }
        }
    }
}

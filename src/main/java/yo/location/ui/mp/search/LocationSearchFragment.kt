/*
 * Runs a location search screen by connecting a LocationSearchView and a LocationSearchViewModel
 * in both directions. View events such as query edits, item clicks, drags and swipes go through
 * companion helpers into view-model calls, and view-model streams come back through matching apply
 * helpers into the view. createContentView must run first, because every view lookup goes through
 * rootView. Selecting an item waits for the current list, binds searchHelper and turns its
 * selectionChanges into relative moves. Orientation changes widen the view in landscape and fire
 * reopenEvent in portrait, and removals show an undo snackbar until onStop or onDestroyView clears
 * everything.
 */
package yo.location.ui.mp.search

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.ui.intent.DimensionUtils
import app.ui.intent.IntentHelper
import app.ui.intent.getRequiredString
import app.ui.intent.putMapInto
import app.ui.intent.supportsFeature
import app.ui.intent.toMap
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.ItemTouchHelper
import app.menu2.YoFragment
import com.google.android.material.snackbar.Snackbar
import config.FeatureFlags
import i18n.Localizer
import itemlist.SkyCutoutViewModel2
import app.time.StatefulItem
import itemtouch.ItemSource
import itemtouch.ShotCatalog
import app.ui.location.PlaceEditState
import app.location.LocationManager2
import app.permission.Ids
import app.permission.Layouts
import app.permission.LocationDeniedDialog
import app.map.MapRequest
import permissions.ActivityPermissionChecker
import env.PlatformEnv
import report.ErrorReporter
import rs.core.event.EventDispatcher2
import rs.core.event.EventListeners
import rs.core.log
import app.res.BoolResources
import debug.Assert
import app.ui.EditTextBinding
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UiOptions
import yo.location.ui.mp.search.view.LocationSearchView

class LocationSearchFragment() : YoFragment() {

    /**
     * Built once per fragment instance with multi-select on; insets support is enabled only on API
     * 30 (R) and above.
     */
    val viewModel: LocationSearchViewModel = LocationSearchViewModel().apply {

        setMultiSelectEnabled(true)
        setInsetsSupported(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    }

    /**
     * Fired when the orientation changes to [Configuration.ORIENTATION_PORTRAIT],
     * so that the search can be reopened (see [onConfigurationChanged]).
     */
    val reopenEvent = EventDispatcher2()

    /**
     * Bound again for each selection in onListReady, where it supplies one-shot scroll requests
     * and selectionChanges; stopped in onStop and disposed in onDestroyView.
     */
    private val searchHelper = SkyCutoutViewModel2()
    /**
     * The pending undo snackbar, if any; showSnackbar dismisses an existing one first, and
     * onDismissed and onStop reset it to null.
     */
    private var snackbar: Snackbar? = null

    /**
     * Assigned in createContentView; resultsView and locationSearchView read through it and throw
     * before that assignment.
     */
    private lateinit var rootView: View

    /**
     * Last known keyboard state: seeded from UiOptions in onViewCreated, updated by the view's
     * keyboardVisibleState and in showSnackbar, and written back to UiOptions when
     * keyboardVisibleEvent fires.
     */
    private var keyboardVisible = false
    /**
     * Starts at 0 (Configuration.ORIENTATION_UNDEFINED), then is set on each ACTION_DOWN and each
     * configuration change; onConfigurationChanged compares the new orientation against it.
     */
    private var lastOrientation = 0
    /**
     * Reused rectangle filled by getGlobalVisibleRect in onTouch and read by isOutsideTouch, so no
     * Rect is allocated per touch.
     */
    private val visibleRect = Rect()
    private var itemTouchHelper: ItemTouchHelper? = null
    /**
     * Set on rootView; a press that counts as outside the search view calls
     * viewModel.onTouchOutside and consumes the event.
     */
    private val touchListener = object : View.OnTouchListener {
        // Below API 29 (Q), any press below the view's visible bottom counts. Otherwise a press
        // below the bottom counts only when it is more than 48dp from both screen edges. Example:
        // with 48dp = 144px on a 1080px-wide display, rawX 100 or 1000 gives wideEnough true and
        // the press is not outside, while rawX 500 is outside.
        private fun isOutsideTouch(event: MotionEvent): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && event.rawY > visibleRect.bottom) {
                return true
            }
            val margin = DimensionUtils.dpToPx(activity, 48)
            val displaySize = Assert.getDisplaySize(checkNotNull(activity))
            val wideEnough = event.rawX < margin || event.rawX > displaySize.x - margin
            return event.rawY > visibleRect.bottom && !wideEnough
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // The event is left unconsumed when the search view has no visible area on screen or
            // the action is not ACTION_DOWN, so only the start of a press is checked.
            if (!locationSearchView.getGlobalVisibleRect(visibleRect) || event.action != MotionEvent.ACTION_DOWN) {
                return false
            }

            lastOrientation = resources.configuration.orientation
            val landscape = lastOrientation == Configuration.ORIENTATION_LANDSCAPE
            val outside = isOutsideTouch(event)

            // Continues when the press is outside, or when FeatureFlags.isTouch is set in
            // landscape, or whenever FeatureFlags.isTouchOutsideEnabled is set; in every other
            // case the touch passes through.
            if (!(outside || FeatureFlags.isTouch && landscape) &&
                !FeatureFlags.isTouchOutsideEnabled) {
                return false
            }

            viewModel.onTouchOutside()
            return true
        }
    }

    private var listAdapter: ItemSource? = null

    // The latest selection; the single selectionChanges listener applies moves to its item.
    private var selectionEvent: ShotCatalog? = null
    private var isSelectionListenerAdded = false

    private val isInitialHomeSearch: Boolean
        get() = arguments?.getBoolean("initial_home_search") ?: false

    /**
     * Custom layout resource from the arguments, or 0 for the default layout.
     */
    private val customLayout: Int
        get() = arguments?.getInt("custom_layout", 0) ?: 0

    private val locationManager: LocationManager2
        get() = YoModel.locationManager

    private val resultsView: View
        get() = rootView.findViewById(Ids.results_view)

    private val isPickerMode: Boolean
        get() = arguments?.getBoolean("is_picker_mode") ?: false

    private val isPersonalAdsEnabled: Boolean
        get() = arguments?.getBoolean("personal_ads_enabled") ?: false

    private val locationSearchView: LocationSearchView
        get() = rootView.findViewById(Ids.search_view)


    init {
        logTag = "LocationSearchFragment"
    }

    /**
     * On non-desktop devices it acts only when the orientation really changed. Landscape fixes the
     * search view width at 420dp, and portrait fires reopenEvent through onOrientationChanged.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val isDesktop = resources.getBoolean(BoolResources.is_desktop)
        val orientation = resources.configuration.orientation
        if (!isDesktop && lastOrientation != orientation) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val layoutParams = locationSearchView.layoutParams
                layoutParams.width = DimensionUtils.dpToPx(context, 420)
                locationSearchView.layoutParams = layoutParams
            }
            onOrientationChanged(orientation)
        }
        // Updated on desktop too, so the next comparison starts from the current orientation.
        lastOrientation = orientation
    }

    /**
     * Only portrait has an effect; landscape and other values are ignored here.
     */
    private fun onOrientationChanged(orientation: Int) {
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                log(logTag, "onOrientationChangedTo: " + orientation
                        + " reopening search")
                reopenEvent.fire()
            }
        }
    }

    /**
     * The permission checker needs the attached activity, so it is set here and not at field
     * initialisation. requireActivity throws when detached, and checkNotNull throws when
     * PlatformEnv has no permission checker. Argument flags reach the view model before any view
     * exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.setPermissionChecker(ActivityPermissionChecker(requireActivity(), checkNotNull(PlatformEnv.permissionChecker)))
        log(logTag, "onCreate: isInitialHomeSearch=$isInitialHomeSearch")
        viewModel.setInitialHomeSearch(isInitialHomeSearch)
        viewModel.setPickerMode(isPickerMode)
    }

    /**
     * The view model decides; its result tells the host whether the back press was consumed.
     */
    override fun handlesBackPress(): Boolean {
        return viewModel.handleBack()
    }

    /**
     * Reached through the view model's snackbar listener after a removal. It dismisses any
     * previous snackbar so that only one undo is offered at a time. The Undo action calls
     * undoRemove with the same index and item.
     */
    private fun showSnackbar(index: Int, item: LocationListItem) {
        var replacing = false
        if (snackbar != null) {
            replacing = true
            snackbar!!.dismiss()
            snackbar = null
        }
        log(logTag, "showSnackbar: " + item.locationId + ", previous visible " + replacing)
        locationSearchView.setSearchIndex(index)
        // The !! throws if the view has not yet published a keyboard state.
        val showKeyboard = locationSearchView.keyboardVisibleState().value!!
        locationSearchView.setProgressVisible(true)
        keyboardVisible = showKeyboard

        val base = Snackbar.make(locationSearchView, Localizer.localize("Delete"), Snackbar.LENGTH_SHORT)
        base.setAction(Localizer.localize("Undo")) { viewModel.undoRemove(index, item) }
        // onDismissed resets the field and returns early when the user pressed Undo
        // (DISMISS_EVENT_ACTION); onShown records the snackbar that actually appeared.
        base.addCallback(object : Snackbar.Callback() {
            private var handled = false
            override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                val cancelled = event == DISMISS_EVENT_ACTION
                log(logTag, "showSnackbar: dismiss for " + item.locationId + ", cancelled " + cancelled + ", event=" + event)
                snackbar = null
                if (cancelled || handled) {
                    return
                }
                handled = true
            }

            override fun onShown(sb: Snackbar) {
                log(logTag, "showSnackbar: shown " + item.locationId)
                snackbar = sb
            }
        })
        base.show()
        // Stored immediately, so a second showSnackbar or onStop finds it before onShown has run.
        snackbar = base
    }

    override fun onResume() {
        super.onResume()
        viewModel.resume()
    }

    /**
     * The view model writes into an insertion-ordered map, which putMapInto copies into the
     * Bundle; onViewCreated reads it back with toMap.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        val state: MutableMap<String, Any> = LinkedHashMap()
        viewModel.saveState(state)
        putMapInto(state, outState)
    }

    /**
     * Dismisses the pending undo and stops searchHelper before the superclass stops.
     */
    override fun onStop() {
        if (snackbar != null) {
            snackbar!!.dismiss()
            snackbar = null
        }
        searchHelper.stop()
        super.onStop()
    }

    /**
     * A positive custom_layout argument, set only by newPickerInstance, replaces the default
     * layout. The inflated view becomes rootView, on which all view getters depend.
     */
    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        log(logTag, "doCreateView")
        val view = inflater.inflate(if (customLayout > 0) customLayout else Layouts.yomp_location_search, container, false)
        rootView = view
        return view
    }

    /**
     * The order matters: view listeners and view-model observers are registered before saved state
     * is restored and before onViewAttached, and the root is made visible and the results
     * animation started only at the end.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        log(logTag, "onViewCreated")

        // Pads the top and bottom by the combined system bar and IME insets, keeps the left and
        // right padding, and returns the insets so that child views still receive them.
        if (requireContext().supportsFeature()) {
            ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, insets: WindowInsetsCompat ->
                val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
                v.setPadding(v.paddingLeft, sys.top, v.paddingRight, sys.bottom)
                insets
            }
        }

        val isDesktop = resources.getBoolean(BoolResources.is_desktop)
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Uses the same 420dp width that onConfigurationChanged applies when switching to
        // landscape.
        if (isDesktop || landscape) {
            val layoutParams = locationSearchView.layoutParams
            layoutParams.width = DimensionUtils.dpToPx(context, 420)
            locationSearchView.layoutParams = layoutParams
        }
        rootView.setOnTouchListener(touchListener)
        setupSearchView()
        observeViewModel()
        // The keyboard state persists in UiOptions across fragment instances; when it is visible,
        // the list is shown right after attaching.
        keyboardVisible = UiOptions.Hud.locationSearchController.isKeyboardVisible
        viewModel.setKeyboardVisible(keyboardVisible)
        if (savedInstanceState != null) {
            val state = savedInstanceState.toMap()
            viewModel.restoreState(state)
        }
        viewModel.onViewAttached()
        locationSearchView.setAttached(true)
        if (keyboardVisible) {
            locationSearchView.showList()
        }
        // An initial home search with geolocation inactive forces the view into the
        // geolocation-prompt state.
        if (isInitialHomeSearch && !locationManager.isGeoActive()) {
            locationSearchView.setState(LocationSearchViewModel.SearchState.STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION)
        }
        rootView.visibility = View.VISIBLE
        val animator = EditTextBinding(resultsView)
        animator.setDuration(300)
        animator.start()
    }

    /**
     * Keeps any listener the view already has and installs viewModel only when none is set. Each
     * view event is routed to one companion helper.
     */
    private fun setupSearchView() {
        val view = locationSearchView

        view.personalizedAdsEnabled = isPersonalAdsEnabled

        if (!view.hasListener()) {
            view.listener = viewModel
        }
        view.keyboardVisibleState().observe { applyKeyboardState(this, it) }
        view.focusEvent.observe { onSearchFocused(this) }
        view.queryChangeEvent.observe { applyQueryChange(this, it) }
        view.cancelEvent.observe { onSearchCancel(this) }
        view.submitEvent.observe { onSearchSubmit(this) }

        val speechEnabled = IntentHelper.isSpeechAvailable(requireContext())

        view.searchViewItemCallback.itemClicks.observe { onItemClicked(this, it) }
        view.searchViewItemCallback.itemSelections.observe { onItemSelected(this, it) }
        view.searchViewItemCallback.itemPresses.observe { onItemPressed(this, it) }
        view.searchViewItemCallback.itemTaps.observe { onItemTapped(this, it) }
        view.searchViewItemCallback.itemRemovals.observe { onItemRemoved(this, it) }
        view.refreshEvent.observe { onSearchRefresh(this) }
        view.isVoiceEnabled = speechEnabled
        // Setup list item move/delete gestures

        listAdapter = ItemSource().also {

        itemTouchHelper = ItemTouchHelper(it)
            it.setOnMove { from, to -> onItemsSwapped(this, from, to) }
        it.setOnSwipe { position -> onItemSwiped(this, position) }}

        // itemTouchHelper was assigned inside the also block just above.
        view.attachTouchHelper(itemTouchHelper!!)
    }

    /**
     * Each view-model stream maps to exactly one apply helper; the snackbar uses a direct callback
     * instead of a stream.
     */
    private fun observeViewModel() {
        viewModel.keyboardVisibleEvent.observe { applyKeyboardVisibility(this, it) }
        viewModel.listItems().observe { applyItemList(this, it) }
        viewModel.itemIndex().observe { applyItemIndex(this, it) }
        viewModel.scrollPosition().observe { applyScrollPosition(this, it) }
        viewModel.searchIndex().observe { applySearchIndex(this, it) }
        viewModel.searchRange().observe { applySearchRange(this, it) }
        viewModel.searchState().observe { applySearchState(this, it) }
        viewModel.itemHolder().liveData().observe { applySearchItem(this, it) }
        viewModel.editorHint().observe { applyEditorHint(this, it) }
        viewModel.searchFocusText().observe { applySearchFocusText(this, it) }
        viewModel.queryValue().observe { applyQueryValue(this, it) }
        viewModel.queryText().observe { applyQueryText(this, it) }
        viewModel.clearSearchEvent().observe { clearSearchText(this) }
        viewModel.showListEvent().observe { showSearchList(this) }
        viewModel.progressEvent().observe { showProgress(this) }
        viewModel.modelChanges.observe { applyModelChange(this, it) }
        viewModel.startSearchEvent().observe { startSearchTask(this) }
        viewModel.textInput().observe { applyTextInput(this, it) }
        viewModel.setSnackbarListener { i, item -> applyItemSnackbar(this, i, item) }
    }

    override val isRetainable: Boolean get() {
        return false
    }

    /**
     * Detaches and disposes the view model and searchHelper. Clearing the selection flag and event
     * lets a later onListReady subscribe again instead of reusing this view's state, and removeAll
     * drops every reopenEvent listener.
     */
    override fun onDestroyView() {
        log(logTag, "onDestroyView")
        viewModel.detachView()
        viewModel.dispose()
        searchHelper.dispose()
        isSelectionListenerAdded = false
        selectionEvent = null
        rootView.setOnTouchListener(null)
        locationSearchView.release()
        reopenEvent.removeAll()
        super.onDestroyView()
    }

    /**
     * A location-denied dialog whose settings action is routed to the view model; activity!!
     * throws when it is given null.
     */
    inner class ControllerTask internal constructor(activity: FragmentActivity?) : LocationDeniedDialog(activity!!) {
        override fun onOpenSettings() {
            viewModel.openLocationSettings()
        }
    }

    /**
     * Shown whenever the view model fires startSearchEvent.
     */
    private fun showSearchDialog() {
        ControllerTask(requireActivity()).show()
    }

    /**
     * Every code other than 11 is ignored.
     */
    private fun handleModelChange(message: MapRequest) {
        // Code 11 asks to hide the soft keyboard
        if (message.code == 11) {
            Assert.hideKeyboard(requireActivity())
        }
    }

    private fun scrollToItem(position: Int) {
        locationSearchView.scrollTo(position)
    }

    /**
     * Factories plus static helpers that take the fragment as an explicit parameter, so the event
     * lambdas capture the fragment and not an outer instance.
     */
    companion object {

        /**
         * No custom_layout or picker flag is set, so the default layout and non-picker mode are
         * used.
         */
        fun newInstance(initialHomeSearch: Boolean, personalAdsEnabled: Boolean): LocationSearchFragment {
            val arguments = Bundle()
            arguments.putBoolean("initial_home_search", initialHomeSearch)
            arguments.putBoolean("personal_ads_enabled", personalAdsEnabled)
            val result = LocationSearchFragment()
            result.arguments = arguments
            return result
        }

        /**
         * Picker mode always uses the location_picker layout.
         */
        fun newPickerInstance(): LocationSearchFragment {
            val arguments = Bundle()
            arguments.putBoolean("is_picker_mode", true)
            arguments.putInt("custom_layout", Layouts.location_picker)
            val result = LocationSearchFragment()
            result.arguments = arguments
            return result
        }

        /**
         * Reads the location id with getRequiredString; both flags default to false when absent.
         */
        fun parseLocationResult(bundle: Bundle): PlaceEditState {
            val result = PlaceEditState()
            result.id = bundle.getRequiredString("extra_location_id")
            result.homeChanged = bundle.getBoolean("exta_location_changed", false)
            result.renamed = bundle.getBoolean("extra_location_renamed", false)
            return result
        }

        private fun applyItemList(fragment: LocationSearchFragment, it: List<LocationListItem>) {
            fragment.locationSearchView.setItems(it)
        }

        private fun applyItemIndex(fragment: LocationSearchFragment, it: Int) {
            fragment.locationSearchView.setItemIndex(it)
        }

        private fun applyScrollPosition(fragment: LocationSearchFragment, it: Int) {
            fragment.scrollToItem(it)
        }

        private fun applySearchIndex(fragment: LocationSearchFragment, it: Int) {
            fragment.locationSearchView.setSearchIndex(it)
        }

        /**
         * The array holds the start at index 0 and the end at index 1, and a shorter array throws
         * ArrayIndexOutOfBoundsException.
         */
        private fun applySearchRange(fragment: LocationSearchFragment, it: Array<Int>) {
            fragment.locationSearchView.setSearchRange(it[0], it[1])
        }

        private fun applySearchState(fragment: LocationSearchFragment, it: LocationSearchViewModel.SearchState) {
            fragment.locationSearchView.setState(it)
        }

        private fun applySearchItem(fragment: LocationSearchFragment, it: SearchItemType) {
            fragment.locationSearchView.setItemType(it)
        }

        private fun applyEditorHint(fragment: LocationSearchFragment, it: String) {
            fragment.locationSearchView.setEditorHint(it)
        }

        private fun applySearchFocusText(fragment: LocationSearchFragment, it: String) {
            fragment.locationSearchView.setFocusText(it)
        }

        private fun applyQueryValue(fragment: LocationSearchFragment, it: String) {
            fragment.locationSearchView.setQueryValue(it)
        }

        private fun applyQueryText(fragment: LocationSearchFragment, it: String) {
            fragment.locationSearchView.setQueryText(it)
        }

        private fun clearSearchText(fragment: LocationSearchFragment) {
            fragment.locationSearchView.clearText()
        }

        private fun showSearchList(fragment: LocationSearchFragment) {
            fragment.locationSearchView.showList()
        }

        private fun showProgress(fragment: LocationSearchFragment) {
            fragment.locationSearchView.setProgressVisible(true)
        }

        private fun applyModelChange(fragment: LocationSearchFragment, it: MapRequest) {
            fragment.handleModelChange(it)
        }

        private fun startSearchTask(fragment: LocationSearchFragment) {
            fragment.showSearchDialog()
        }

        /**
         * Persists the fragment's tracked keyboardVisible into UiOptions, which onViewCreated of
         * the next instance reads.
         */
        private fun applyKeyboardVisibility(fragment: LocationSearchFragment, it: Boolean) {
            UiOptions.Hud.locationSearchController.isKeyboardVisible = fragment.keyboardVisible
        }

        private fun applyTextInput(fragment: LocationSearchFragment, it: String) {
            fragment.locationSearchView.text = it
        }

        private fun applyItemSnackbar(fragment: LocationSearchFragment, i: Int, item: LocationListItem) {
            fragment.showSnackbar(i, item)
        }

        /**
         * The cast throws ClassCastException for items that are not LocationListItem.
         */
        private fun onItemClicked(fragment: LocationSearchFragment, it: StatefulItem) {
            fragment.viewModel.clickItem(it as LocationListItem)
        }

        /**
         * The one-shot listener on currentItems is registered before selectItem is called, and it
         * hands the next delivered list to onListReady together with this selection.
         */
        private fun onItemSelected(fragment: LocationSearchFragment, event: ShotCatalog) {
            fragment.viewModel.currentItems().addOnce { onListReady(fragment, event, it) }
            fragment.viewModel.selectItem(event.item as LocationListItem)
        }

        /**
         * Registers a one-shot scroll to the selection, then binds searchHelper to the activity,
         * the selected position and the list. Example: select A and then B, and selectionEvent
         * becomes B, so the listener added for A now moves B.
         */
        private fun onListReady(fragment: LocationSearchFragment, event: ShotCatalog, items: List<LocationListItem>) {
            val activity = fragment.requireActivity()
            fragment.searchHelper.scrollRequests().addOnce { scrollToSelectedItem(fragment, event) }
            fragment.searchHelper.bind(activity, event.position, items)

            // One subscription to selectionChanges serves every selection; moves are reported as
            // relative offsets for the latest selected item.
            fragment.selectionEvent = event
            if (!fragment.isSelectionListenerAdded) {
                fragment.isSelectionListenerAdded = true
                fragment.searchHelper.selectionChanges.add(EventListeners.create { fragment.selectionEvent?.let { e -> onItemMoved(fragment, e, it) } })
            }
        }

        /**
         * The index is looked up in the current list, because the item may have moved or been
         * removed; a result of -1 skips the scroll.
         */
        private fun scrollToSelectedItem(fragment: LocationSearchFragment, event: ShotCatalog) {
            val items = fragment.viewModel.listItems().value
            val index = items.indexOf(event.item as LocationListItem)
            if (index >= 0) {
                fragment.locationSearchView.scrollTo(index)
            }
        }

        /**
         * The relative offset from selectionChanges is passed to moveItem together with the
         * selected item.
         */
        private fun onItemMoved(fragment: LocationSearchFragment, event: ShotCatalog, relative: Int) {
                fragment.viewModel.moveItem(relative, event.item as LocationListItem)
        }

        private fun onItemPressed(fragment: LocationSearchFragment, it: StatefulItem) {
            fragment.viewModel.pressItem(it)
        }

        private fun onItemTapped(fragment: LocationSearchFragment, it: StatefulItem) {
            fragment.viewModel.tapItem(it)
        }

        private fun onItemRemoved(fragment: LocationSearchFragment, it: StatefulItem) {
            fragment.viewModel.removeItem(it)
        }

        /**
         * Both positions are resolved to items before swapping, so the view model swaps by item
         * and not by index.
         */
        private fun onItemsSwapped(fragment: LocationSearchFragment, from: Int, to: Int) {
            val items = fragment.viewModel
            items.swapItems(items.itemAt(from), items.itemAt(to))
        }

        /**
         * A position past the last index is still passed to removeAt, but the search state ordinal
         * and both item counts are first put into ErrorReporter. Example: with 3 items, position 3
         * is greater than 2, so it is reported.
         */
        private fun onItemSwiped(fragment: LocationSearchFragment, position: Int) {
            val items = fragment.viewModel.listItems().value
            log(fragment.logTag, "onItemSwipe: list items=" + fragment.viewModel.listItems().value)
            if (position > items.size - 1) {
                val log2 = ErrorReporter
                log2.put("searchState", fragment.viewModel.searchState().value.ordinal)
                log2.put("searchViewItemsCount", fragment.locationSearchView.itemCount)
                log2.put("listItemCount", fragment.viewModel.listItems().value.size)
            }
            fragment.viewModel.removeAt(position)
        }

        /**
         * Focusing the search field calls the view model's back handling.
         */
        private fun onSearchFocused(fragment: LocationSearchFragment) {
            fragment.viewModel.handleBack()
        }

        /**
         * Keeps the fragment's copy in step with the view's keyboard state so that
         * applyKeyboardVisibility can persist it.
         */
        private fun applyKeyboardState(fragment: LocationSearchFragment, it: Boolean) {
            fragment.keyboardVisible = it
        }

        private fun applyQueryChange(fragment: LocationSearchFragment, it: String) {
            fragment.viewModel.changeQuery(it)
        }

        private fun onSearchCancel(fragment: LocationSearchFragment) {
            fragment.viewModel.cancelSearch()
        }

        private fun onSearchSubmit(fragment: LocationSearchFragment) {
            fragment.viewModel.submitSearch()
        }

        private fun onSearchRefresh(fragment: LocationSearchFragment) {
            fragment.viewModel.refresh()
        }

    }

}

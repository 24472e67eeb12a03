package yo.location.ui.mp.search

import android.content.Intent
import app.location.CityIdResolver
import app.location.LocationManager2
import app.location.LocationRepository
import app.location.LocationSuggestionsTask
import app.map.MapRequest
import app.time.StatefulItem
import app.ui.location.PlaceEditState
import i18n.Localizer
import permissions.ActivityPermissionChecker
import picker.PickerResult
import rs.core.event.BooleanProperty
import rs.core.event.EventDispatcher
import rs.core.event.EventDispatcher2
import rs.core.log
import runtime.AppRuntime
import viewmodel.WindowTransitionState
import yo.lib.mp.model.YoModel
import yo.location.ui.mp.properties.LocationPropertiesActivity

/**
 * The location search screen's state: with no query the list holds the home entry and the recent
 * locations (favourites first, as the location manager keeps them); a query lists the location
 * server's suggestions. Picking a row hands its id on through [resultEvents]; a stored location's
 * properties button (a tap) asks the host to open its properties screen through [windowTransitions];
 * removing a recent offers an undo; moving a recent is stored in the location manager.
 */
class LocationSearchViewModel {
    enum class SearchState {
        STATE_RECENTS,
        STATE_SEARCH,
        STATE_INITIAL_HOME_SEARCH_WITH_GEOLOCATION
    }

    class ItemHolder(private val type: BooleanProperty<SearchItemType>) {
        fun liveData(): BooleanProperty<SearchItemType> = type
    }

    val keyboardVisibleEvent = EventDispatcher<Boolean>()
    val modelChanges = EventDispatcher<MapRequest>()
    val searchEvents = EventDispatcher<MapRequest>()
    val resultEvents = EventDispatcher<PickerResult>()
    val windowTransitions = EventDispatcher<WindowTransitionState>()

    private val listItems = BooleanProperty<List<LocationListItem>>(emptyList())
    private val itemIndex = BooleanProperty(-1)
    private val scrollPosition = BooleanProperty(0)
    private val searchIndex = BooleanProperty(-1)
    private val searchRange = BooleanProperty(arrayOf(0, 0))
    private val searchState = BooleanProperty(SearchState.STATE_RECENTS)
    private val itemHolder = ItemHolder(BooleanProperty(SearchItemType.RECENT))
    private val editorHint = BooleanProperty(Localizer.get("Search"))
    private val searchFocusText = BooleanProperty("")
    private val queryValue = BooleanProperty("")
    private val queryText = BooleanProperty("")
    private val textInput = BooleanProperty("")
    private val clearSearchEvent = EventDispatcher2()
    private val showListEvent = EventDispatcher2()
    private val progressEvent = EventDispatcher2()
    private val startSearchEvent = EventDispatcher2()

    private var snackbarListener: ((Int, LocationListItem) -> Unit)? = null
    private var permissionChecker: ActivityPermissionChecker? = null
    private var suggestionsTask: LocationSuggestionsTask? = null
    private var multiSelectEnabled = false
    private var insetsSupported = false
    private var initialHomeSearch = false
    private var pickerMode = false
    private var keyboardVisible = false

    private val locationManager: LocationManager2
        get() = YoModel.locationManager

    fun listItems() = listItems
    fun currentItems() = listItems
    fun itemIndex() = itemIndex
    fun scrollPosition() = scrollPosition
    fun searchIndex() = searchIndex
    fun searchRange() = searchRange
    fun searchState() = searchState
    fun itemHolder() = itemHolder
    fun editorHint() = editorHint
    fun searchFocusText() = searchFocusText
    fun queryValue() = queryValue
    fun queryText() = queryText
    fun textInput() = textInput
    fun clearSearchEvent() = clearSearchEvent
    fun showListEvent() = showListEvent
    fun progressEvent() = progressEvent
    fun startSearchEvent() = startSearchEvent

    fun setMultiSelectEnabled(value: Boolean) {
        multiSelectEnabled = value
    }

    fun setInsetsSupported(value: Boolean) {
        insetsSupported = value
    }

    fun setPermissionChecker(checker: ActivityPermissionChecker) {
        permissionChecker = checker
    }

    fun setInitialHomeSearch(value: Boolean) {
        initialHomeSearch = value
    }

    fun setPickerMode(value: Boolean) {
        pickerMode = value
    }

    fun setKeyboardVisible(value: Boolean) {
        keyboardVisible = value
        keyboardVisibleEvent.dispatch(value)
    }

    fun setSnackbarListener(listener: (Int, LocationListItem) -> Unit) {
        snackbarListener = listener
    }

    fun onViewAttached() {
        refresh()
    }

    fun resume() {
        refresh()
    }

    /** Lists the recents again, or asks the server again for the current query. */
    fun refresh() {
        val query = queryText.value
        if (query.isBlank()) showRecents() else runQuery(query)
    }

    fun changeQuery(query: String) {
        queryText.value = query
        if (query.isBlank()) {
            suggestionsTask?.cancel()
            suggestionsTask = null
            showRecents()
            return
        }
        runQuery(query)
    }

    fun submitSearch() {
        refresh()
    }

    fun cancelSearch() {
        suggestionsTask?.cancel()
        suggestionsTask = null
        queryText.value = ""
        clearSearchEvent.dispatch()
        showRecents()
    }

    /** A query or a selection in progress is dropped first; true when back was used up so. */
    fun handleBack(): Boolean {
        if (queryText.value.isNotEmpty()) {
            cancelSearch()
            return true
        }
        if (listItems.value.any { it.isSelected }) {
            listItems.value.forEach { it.isSelected = false }
            listItems.value = ArrayList(listItems.value)
            return true
        }
        return false
    }

    /** A touch outside the search view hides the keyboard (model change 11). */
    fun onTouchOutside() {
        modelChanges.dispatch(MapRequest(11))
    }

    fun openLocationSettings() {
    }

    fun clickItem(item: LocationListItem) {
        pick(item)
    }

    /** A row's properties button: the location properties screen ("#home" for the home row). */
    fun tapItem(item: StatefulItem) {
        val intent = Intent(AppRuntime.instance.context, LocationPropertiesActivity::class.java)
        windowTransitions.dispatch(WindowTransitionState(intent.putExtra("extra_location_id", item.describe())))
    }

    /** The properties screen's answer: a renamed location or a new home shows in the rows. */
    fun onPlaceEdited(state: PlaceEditState) {
        log("LocationSearchViewModel", "onPlaceEdited: $state")
        refresh()
    }

    fun pressItem(item: StatefulItem) {
        selectItem(item as LocationListItem)
    }

    /** Marks the row selected (alone unless multi-select is on) and lists the rows again. */
    fun selectItem(item: LocationListItem) {
        val items = listItems.value
        if (!multiSelectEnabled) items.forEach { it.isSelected = false }
        item.isSelected = true
        itemIndex.value = items.indexOf(item)
        listItems.value = ArrayList(items)
    }

    fun itemAt(index: Int): LocationListItem = listItems.value[index]

    /** Moves a recent by [relative] rows; the order is kept by the location manager. */
    fun moveItem(relative: Int, item: LocationListItem) {
        val from = locationManager.recentIds.indexOf(item.locationId)
        if (from < 0) return
        val to = (from + relative).coerceIn(0, locationManager.recentIds.size - 1)
        locationManager.moveRecent(from, to)
        locationManager.dispatch()
        showRecents()
    }

    fun swapItems(a: LocationListItem, b: LocationListItem) {
        val to = locationManager.recentIds.indexOf(b.locationId)
        if (to < 0) return
        moveItem(to - locationManager.recentIds.indexOf(a.locationId), a)
    }

    fun removeAt(position: Int) {
        val items = listItems.value
        if (position < 0 || position >= items.size) return
        removeItem(items[position])
    }

    /** Removes a recent from the list and from the location manager, then offers the undo. */
    fun removeItem(item: StatefulItem) {
        val row = item as LocationListItem
        val items = listItems.value
        val index = items.indexOf(row)
        val recentIndex = locationManager.recentIds.indexOf(row.locationId)
        if (index < 0 || recentIndex < 0) return
        row.isFavorite = locationManager.isRecentFavorite(row.locationId)
        locationManager.removeRecentAt(recentIndex)
        locationManager.dispatch()
        row.isDeleted = true
        listItems.value = items.filter { it !== row }
        snackbarListener?.invoke(index, row)
    }

    /** Puts a removed recent back at the row it was removed from, favourite again if it was one. */
    fun undoRemove(index: Int, item: LocationListItem) {
        if (locationManager.containsRecent(item.locationId)) return
        val recentIndex = (index - 1).coerceAtLeast(0)
        locationManager.addRecent(item.locationId)
        if (item.isFavorite) locationManager.setFavorite(item.locationId, true)
        val from = locationManager.recentIds.indexOf(item.locationId)
        locationManager.moveRecent(from, recentIndex.coerceAtMost(locationManager.recentIds.size - 1))
        locationManager.dispatch()
        item.isDeleted = false
        showRecents()
    }

    fun saveState(state: MutableMap<String, Any>) {
        state["query"] = queryText.value
    }

    fun restoreState(state: Map<String, Any>) {
        val query = state["query"] as? String ?: return
        queryValue.value = query
        changeQuery(query)
    }

    fun detachView() {
        suggestionsTask?.cancel()
        suggestionsTask = null
    }

    fun dispose() {
        detachView()
        snackbarListener = null
    }

    private fun pick(item: LocationListItem) {
        val id = if (item.isHome) "#home" else item.locationId
        if (!pickerMode) {
            // Home is selected silently: it never goes into the recents.
            locationManager.switchLocation(id, item.isHome)
            locationManager.dispatch()
        }
        resultEvents.dispatch(PickerResult(if (item.isHome) locationManager.getHomeId() else id, item.isHome))
    }

    private fun showRecents() {
        val items = ArrayList<LocationListItem>()
        val home = LocationSearchState("#home")
        home.isHome = true
        home.title = Localizer.get("Home")
        val homeInfo = LocationRepository.findById(locationManager.getHomeId())
        home.subtitle = homeInfo?.getName()
        // enabled: a stored location, whose properties can be shown (LocationRepository.requireById)
        home.enabled = homeInfo != null
        items.add(home)
        for (id in locationManager.recentIds) {
            val row = LocationSearchState(id)
            row.title = LocationRepository.findById(id)?.getName() ?: id
            row.enabled = LocationRepository.findById(id) != null
            row.isFavorite = locationManager.isRecentFavorite(id)
            row.type = if (row.isFavorite) SearchItemType.FAVORITE else SearchItemType.RECENT
            items.add(row)
        }
        searchState.value = SearchState.STATE_RECENTS
        listItems.value = items
    }

    private fun runQuery(query: String) {
        suggestionsTask?.cancel()
        searchState.value = SearchState.STATE_SEARCH
        progressEvent.dispatch()
        val task = LocationSuggestionsTask(query)
        suggestionsTask = task
        task.setOnFinishCallbackFun {
            // An answer to an older query is dropped.
            if (suggestionsTask === task) {
                suggestionsTask = null
                val rows = task.getSuggestions().orEmpty().map { suggestion ->
                    val row = LocationSearchState(CityIdResolver.normalize(suggestion.id))
                    row.title = suggestion.value
                    row.regionName = suggestion.name
                    row.isSuggestion = true
                    row.type = SearchItemType.TARGET
                    row
                }
                listItems.value = rows
                showListEvent.dispatch()
            }
        }
        task.start()
    }
}

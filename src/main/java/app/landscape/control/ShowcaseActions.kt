package app.landscape.control

import app.category.AuthorLandscapeRepository
import app.category.RecentLandscapeRepository
import app.map.MapRequest
import app.settings.ActionModeState
import app.settings.CategoryViewItem
import app.settings.LandscapeCategoryState
import app.settings.LandscapeItemAction
import app.settings.LandscapeViewItem
import rs.core.event.EventDispatcher
import rs.core.event.ValueProperty
import ui.ButtonState
import yo.lib.mp.model.YoModel

/**
 * The organizer's list actions: taps on items, the selection mode of author and recent landscapes
 * (a long press starts it, taps mark and unmark, Delete asks the delete dialog, whose Delete removes
 * the marked ones) and the unlock of premium landscapes. A tap outside selection mode goes to
 * [itemClickHandler].
 */
class ShowcaseActions {
    val selectionModeState = ValueProperty(ActionModeState(false))
    val onOpenActivity = EventDispatcher<MapRequest>()
    var itemClickHandler: ((LandscapeViewItem) -> Unit)? = null
    var onCategoryStateChange: ((LandscapeCategoryState) -> Unit)? = null

    /** Whether the delete dialog shows: asked by the Delete action, closed with the selection mode. */
    val deleteDialogState = EventDispatcher<ButtonState>()
    val progressVisible = EventDispatcher<Boolean>()
    val onItemStateChange = EventDispatcher<LandscapeItemAction>()

    private var categories: Map<String, CategoryViewItem> = emptyMap()
    private val marked = ArrayList<LandscapeViewItem>()
    private var selectedLandscapeId: String? = null

    fun setCategories(categories: Map<String, CategoryViewItem>) {
        this.categories = categories
    }

    fun selectLandscape(landscapeId: String?) {
        selectedLandscapeId = landscapeId
    }

    fun startSelection(index: Int, item: LandscapeViewItem) {
        val state = ActionModeState(true)
        state.addAction(4096, true)
        selectionModeState.value = state
        toggleItemSelection(index, item)
    }

    fun toggleItemSelection(index: Int, item: LandscapeViewItem) {
        item.isMarked = !item.isMarked
        if (item.isMarked) marked.add(item) else marked.remove(item)
        onItemStateChange.dispatch(LandscapeItemAction(index, item, true, false))
        if (marked.isEmpty()) exitSelectionMode()
    }

    /** The selection menu's actions: 4096 (Delete) asks the delete dialog. */
    fun performAction(code: Int) {
        if (code == 4096) deleteDialogState.dispatch(ButtonState(true))
    }

    /**
     * Deletes the marked author and recent landscapes; each removal reaches the list through its
     * repository's change event. The progress shows until the last one is done.
     */
    fun deleteSelected() {
        val items = marked.filter { it.category == "author" || it.category == "recent" }
        exitSelectionMode()
        if (items.isEmpty()) return
        progressVisible.dispatch(true)
        var left = items.size
        val done: (Boolean) -> Unit = {
            left--
            if (left == 0) progressVisible.dispatch(false)
        }
        for (item in items) {
            if (item.category == "author") {
                AuthorLandscapeRepository.deleteLandscape(item, done)
            } else {
                RecentLandscapeRepository.deleteLandscape(item, done)
            }
        }
    }

    fun cancelSelection() = exitSelectionMode()

    fun exitSelectionMode() {
        for (item in marked) {
            item.isMarked = false
            onItemStateChange.dispatch(LandscapeItemAction(-1, item, true, false))
        }
        marked.clear()
        deleteDialogState.dispatch(ButtonState(false))
        selectionModeState.value = ActionModeState(false)
    }

    fun onDownloadActivityOpened() {
        progressVisible.dispatch(false)
    }

    /** After the unlock screen: with the full version now, the premium categories show unlocked. */
    fun onUnlockResult() {
        if (!YoModel.licenseManager.isUnlimited) return
        for (category in categories.values) {
            if (!category.isPremium && category.items.none { it.isPremium }) continue
            val state = LandscapeCategoryState(category.id)
            state.isFullRefresh = true
            onCategoryStateChange?.invoke(state)
        }
    }

    fun dispose() {
        onOpenActivity.removeAll()
        deleteDialogState.removeAll()
        progressVisible.removeAll()
        onItemStateChange.removeAll()
        itemClickHandler = null
        onCategoryStateChange = null
    }
}

/*
 * Holds the recently used landscapes loaded from a "recent" LandscapeSource and serves them to the
 * settings list. map only adds an empty stub category. loadLandscapes fills items, and
 * applyCategoryState later copies them into that category. Deletion and refresh report their
 * changes through changeEvent. organizerParams must be set before loadLandscapes or
 * refreshLandscape, since each item's selection is read from it.
 */
package app.category

import app.init.AppInitializer
import i18n.Localizer
import report.ErrorReporter
import app.landscape.LocationSettings
import app.settings.CategoryViewItem
import app.settings.LandscapeItemAction
import app.settings.LandscapeViewItem
import app.source.LandscapeRepositoryFactory
import app.source.LandscapeSource
import app.util.Clock
import rs.core.event.EventDispatcher
import rs.core.p
import rs.core.task.Actor

object RecentLandscapeRepository : ItemSource {
    lateinit var organizerParams: LocationSettings

    /**
     * Kotlin lazy: the repository is created on the first storage() call and reused after that.
     */
    private val storageLazy: Lazy<LandscapeSource> = lazy { createStorage() }
    /**
     * Live list returned by getItems, so callers see and share this same instance.
     */
    private val items: MutableList<LandscapeViewItem> = ArrayList()
    private var changeEvent = EventDispatcher<LandscapeItemAction?>()

    private fun createStorage(): LandscapeSource {
        return LandscapeRepositoryFactory.createRepository("recent")
    }

    private fun storage(): LandscapeSource {
        return storageLazy.value
    }

    override fun map(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val category = CategoryViewItem("recent", Localizer.translate("Recent"))
        category.items.clear()
        category.isStub = true
        list.add(category)
        return list
    }

    fun isEditable(item: LandscapeViewItem): Boolean {
        return storage().canEdit(item)
    }

    /**
     * The index is captured before the task runs and used in the removal action. Success comes
     * from RecentDeleteTask's canEdit result, and only a success removes the item and dispatches.
     */
    fun deleteLandscape(landscapeItem: LandscapeViewItem, callback: (Boolean) -> Unit) {
        AppInitializer.checkMainThread()
        var result = items.indexOf(landscapeItem)
        val task = RecentDeleteTask(landscapeItem)
        task.onFinishSignal.add { event ->
            val success: Boolean = task.getResult()
            p("ImportedLandscapeRepository", "deleteLandscape: " + landscapeItem + " deleted " + success)
            if (success) {
                items.remove(landscapeItem)
                changeEvent.dispatch(LandscapeItemAction.createRemoval(result, landscapeItem))
            }
            callback.invoke(success)
        }
        task.start()
    }

    fun applyCategoryState(category: CategoryViewItem) {
        category.isStub = false
        category.items = ArrayList(items)
    }

    fun getItems(): MutableList<LandscapeViewItem> {
        return items
    }

    fun getChangeEvent(): EventDispatcher<LandscapeItemAction?> {
        return changeEvent
    }

    fun containsLandscape(landscapeId: String): Boolean {
        return storage().isNameAllowed(landscapeId)
    }

    /**
     * Replaces items with a fresh read of storage and records the count under
     * recentLandscapesCount in error reports. Returns the new list, not items.
     */
    fun loadLandscapes(): MutableList<LandscapeViewItem> {
        val startTime = Clock.now()
        val fileItems = ArrayList<LandscapeViewItem>()
        val storageItems = storage().getItems()
        fileItems.addAll(storageItems)

        for (item in fileItems) {
            updateItemState(item)
        }

        items.clear()
        items.addAll(fileItems)
        ErrorReporter.setCustomKey("recentLandscapesCount", fileItems.size)
        p("ImportedLandscapeRepository", "loadInfoAndViewItems: finished with " + fileItems.size + " items in " + (Clock.now() - startTime) + " ms")
        return fileItems
    }

    /**
     * An unknown id returns at once. After the async load, the id is looked up again so the
     * replaced slot matches the current list, and an item removed meanwhile is ignored.
     */
    fun refreshLandscape(item: LandscapeViewItem) {
        val index = items.indexOfFirst { it.landscapeId == item.landscapeId }
        if (index < 0) return
        val storage = storage()
        storage.loadItem(item) { e ->
            val currentIndex = items.indexOfFirst { it.landscapeId == item.landscapeId }
            if (currentIndex >= 0) {
                this.onLandscapeUpdated(currentIndex, e as LandscapeViewItem)
            }
        }
    }

    private fun onLandscapeUpdated(index: Int, event: LandscapeViewItem) {
        items[index] = event
        updateItemState(event)
        changeEvent.dispatch(LandscapeItemAction.createAddition(index, event))
    }

    /**
     * Every recent item supports action mode. An item is selected only if its id equals
     * organizerParams.locationId, which throws if organizerParams is not yet set.
     */
    private fun updateItemState(item: LandscapeViewItem) {
        item.supportsActionMode = true
        item.showComments = false
        item.isSelected = item.landscapeId == organizerParams.locationId
    }

    /**
     * result holds the storage's canEdit answer computed in doRun.
     */
    class RecentDeleteTask(private val landscape: LandscapeViewItem) : Actor() {
        private var result = false

        override fun doRun() {
            result = RecentLandscapeRepository.storage().canEdit(landscape)
        }

        override fun getResult(): Boolean {
            return result
        }
    }
}

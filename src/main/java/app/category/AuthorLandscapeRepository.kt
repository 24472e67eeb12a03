/*
 * Keeps the user's own landscapes in memory and turns them into the "author" category for the
 * settings list. loadLandscapes fills items and itemsById from a lazily created LandscapeSource on
 * a background thread. applyCategoryState, deleteLandscape and updateLandscape then read or change
 * that list on the main thread, and changes are announced through changeEvent. map picks one of
 * three category shapes from storage readiness and the selected location's manifest. setParams
 * supplies the LocationSettings that selection and the order flags are read from.
 */
package app.category

import app.init.AppInitializer
import i18n.Localizer
import app.landscape.LocationSettings
import config.FeatureFlags
import app.settings.CategoryViewItem
import app.settings.LandscapeItemAction
import app.settings.LandscapeItemFactory
import app.settings.LandscapeViewItem
import app.source.FileLandscapeRepository
import app.source.LandscapeRepositoryFactory
import app.source.LandscapeSource
import app.util.BuildConfig
import app.util.Clock
import rs.core.event.EventDispatcher
import rs.core.p
import rs.core.task.Actor
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier

object AuthorLandscapeRepository : ItemSource {
    /**
     * Created on demand by ensureStorage and set back to null on a major storage change, so the
     * next call builds a fresh repository.
     */
    private var storage: LandscapeSource? = null
    private val changeEvent = EventDispatcher<LandscapeItemAction?>()
    private var params: LocationSettings = LocationSettings()
    /**
     * Index by landscapeId, filled in initLandscapeItem and read by getLandscapeById; it is
     * guarded by the object monitor, like items.
     */
    private val itemsById: MutableMap<String, LandscapeViewItem> = HashMap()
    /**
     * Display order of the author landscapes. Every access is done while holding this object's
     * monitor, because loadLandscapes replaces the contents off the main thread while other
     * methods read them on it.
     */
    private val items: MutableList<LandscapeViewItem> = ArrayList()

    init {
        // The handler is registered in init, so the storage reset starts working on the first use
        // of this object.
        LandscapeStorageNotifier.onMajorChange.add { onMajorChange(it) }
    }

    private fun onMajorChange(e: Any?) {
        p("AuthorLandscapeRepository", "loadInfoAndViewItems: onMajorChange")
        storage = null
    }

    /**
     * Reached from map only after hasManifest confirmed that locationId is non-null and has info
     * with a manifest, so the two throws fire only if that state changed in between. Items are one
     * built from the location's info, then two factory items with ids "0" and "1".
     */
    private fun buildAuthorCategory(): CategoryViewItem {
        val category = CategoryViewItem("author", Localizer.translate("My landscapes"))
        category.isExpanded = true
        category.showAdd = false
        category.showRestore = false
        category.showMore = false
        category.items = ArrayList()
        val locationId = params.locationId
        if (locationId == null) {
            throw IllegalStateException("Required value was null.")
        }
        val info = LandscapeInfoCollection.getOrNull(locationId)
        if (info == null) {
            throw IllegalStateException("Required value was null.")
        }
        category.items.add(FileLandscapeRepository.createItemForCategory("author", info))

        for (i in 0..1) {
            category.items.add(LandscapeItemFactory.create("author", i.toString()))
        }

        return category
    }

    /**
     * Shown when storage is not ready: the item list is empty, but the Add and Restore buttons are
     * on.
     */
    private fun buildRestrictedCategory(): CategoryViewItem {
        val category = CategoryViewItem("author", Localizer.translate("My landscapes"))
        category.isExpanded = true
        category.showAdd = true
        category.showRestore = true
        category.showMore = false
        category.showLink = false
        return category
    }

    /**
     * Stub placeholder used when storage is ready but the selected location has no manifest.
     */
    private fun buildNoStorageCategory(): CategoryViewItem {
        return CategoryViewItem("author", Localizer.translate("My landscapes")).apply {
            isStub = true
        }
    }

    fun isEditable(item: LandscapeViewItem): Boolean {
        return ensureStorage().canEdit(item)
    }

    /**
     * The index is taken before the task runs and reused in the removal action, so listeners see
     * the position the item had at call time. The callback runs once from the task's finish
     * signal. Success comes from AuthorDeleteTask's result, and both indexes are updated only
     * then.
     */
    fun deleteLandscape(landscapeItem: LandscapeViewItem, callback: (Boolean) -> Unit) {
        AppInitializer.checkMainThread()
        var result = synchronized(AuthorLandscapeRepository) { items.indexOf(landscapeItem) }
        val task = AuthorDeleteTask(landscapeItem)
        task.onFinishSignal.once { event ->
            val success: Boolean = task.getResult()
            p("AuthorLandscapeRepository", "deleteLandscape: " + landscapeItem + " deleted " + success)
            if (success) {
                synchronized(AuthorLandscapeRepository) {
                    itemsById.remove(landscapeItem.landscapeId)
                    items.remove(landscapeItem)
                }
                changeEvent.dispatch(LandscapeItemAction.createRemoval(result, landscapeItem))
            }
            callback.invoke(success)
        }
        task.start()
    }

    /**
     * Final flags after both passes: showAdd, showRestore and showLink (only when there are items)
     * are on, unless params.reverseOrder turns all three off. showRestore is also off when restore
     * is disallowed and storage is ready. The new ArrayList holds the same item objects, so
     * marking the selected item also changes the stored item.
     */
    @Synchronized
    fun applyCategoryState(category: CategoryViewItem) {
        category.isExpanded = true
        category.isStub = false
        category.items = ArrayList(items)
        category.showLink = items.isNotEmpty()

        category.showRestore = true
        category.showAdd = true

        if (params.reverseOrder) {
            category.showAdd = false
            category.showLink = false
            category.showRestore = false
        }

        if (!FeatureFlags.isRestoreAllowed()) {
            val storage = ensureStorage()
            if (storage.isReady()) {
                category.showRestore = false
            }
        }

        if (params.locationId != null) {
            val selected = items.firstOrNull { item -> item.landscapeId == params.locationId }
            selected?.isSelected = true
        }

        category.showAdd = true

        if (params.reverseOrder) {
            category.showAdd = false
            category.showLink = false
            category.showRestore = false
        }
    }

    /**
     * Not synchronized itself; returns the cached source, or creates an "author" one through the
     * factory.
     */
    private fun ensureStorage(): LandscapeSource {
        var tmp = storage
        if (tmp == null) {
            tmp = LandscapeRepositoryFactory.createRepository("author")
            storage = tmp
        }
        return tmp
    }

    /**
     * Main thread only; returns null for an unknown id.
     */
    @Synchronized
    fun getLandscapeById(landscapeId: String): LandscapeViewItem? {
        AppInitializer.checkMainThread()
        return itemsById[landscapeId]
    }

    fun getChangeEvent(): EventDispatcher<LandscapeItemAction?> {
        return changeEvent
    }

    /**
     * Delegates to the storage's isNameAllowed check rather than looking in items.
     */
    fun containsLandscape(landscapeId: String): Boolean {
        return ensureStorage().isNameAllowed(landscapeId)
    }

    /**
     * False for a null name or one the storage rejects. Otherwise true only when
     * LandscapeInfoCollection has info for it with hasManifest set.
     */
    private fun hasManifest(name: String?): Boolean {
        var result = false
        if (name == null) return false
        if (containsLandscape(name)) {
            result = LandscapeInfoCollection.getOrNull(name)?.hasManifest ?: false
        }
        return result
    }

    /**
     * The index is looked up again once the async load finishes, so it matches the current list.
     */
    @Synchronized
    private fun onLandscapeUpdated(index: Int, item: LandscapeViewItem) {
        items[index] = item
        initLandscapeItem(item)
        changeEvent.dispatch(LandscapeItemAction.createAddition(index, item))
    }

    /**
     * The caller must hold the object monitor, because itemsById is written here. Titles show only
     * in debug builds with a non-empty title, and action mode is off for stubs.
     */
    private fun initLandscapeItem(item: LandscapeViewItem) {
        item.showComments = false
        item.supportsActionMode = !item.isStub
        var tmp: Boolean
        if (BuildConfig.DEBUG) {
            tmp = !item.title.isNullOrEmpty()
        } else {
            tmp = false
        }
        item.showTitle = tmp
        item.isSelected = item.landscapeId == params.locationId
        itemsById[item.landscapeId] = item
    }

    /**
     * Appends exactly one category: restricted when storage is not ready, the full author category
     * when the selected location has a manifest, otherwise a stub.
     */
    override fun map(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val ready: Boolean = ensureStorage().isReady()
        p("AuthorLandscapeRepository", "composeItemList: hasStoragePermissions=" + ready)
        val category = if (!ready) {
            buildRestrictedCategory()
        } else {
            if (hasManifest(params.locationId)) {
                buildAuthorCategory()
            } else {
                buildNoStorageCategory()
            }
        }
        list.add(category)
        return list
    }

    /**
     * Must run on a background thread. Storage is read outside the lock and only the swap into
     * items happens under it, so readers never see a half-filled list. Returns the fresh list, not
     * items itself.
     */
    fun loadLandscapes(): MutableList<LandscapeViewItem> {
        AppInitializer.checkBackgroundThread()
        val startTime = Clock.now()
        val fileItems = ArrayList<LandscapeViewItem>()
        val storageItems = ensureStorage().getItems()
        fileItems.addAll(storageItems)

        synchronized(AuthorLandscapeRepository) {
            for (item in fileItems) {
                initLandscapeItem(item)
            }

            items.clear()
            items.addAll(fileItems)
        }
        p("AuthorLandscapeRepository", "loadInfoAndViewItems: finished with " + fileItems.size + " items in " + (Clock.now() - startTime) + " ms")
        return fileItems
    }

    /**
     * An unknown id returns without loading. The completion handler finds the item by id again,
     * because items may have been reloaded while loading; if it is gone, the result is dropped.
     */
    fun updateLandscape(item: LandscapeViewItem) {
        AppInitializer.checkMainThread()
        val index = synchronized(AuthorLandscapeRepository) { items.indexOfFirst { it.landscapeId == item.landscapeId } }
        if (index < 0) return
        val storage = ensureStorage()
        storage.loadItem(item) { e ->
            synchronized(AuthorLandscapeRepository) {
                val current = items.indexOfFirst { it.landscapeId == item.landscapeId }
                if (current >= 0) onLandscapeUpdated(current, e as LandscapeViewItem)
            }
        }
    }

    fun setParams(value: LocationSettings) {
        params = value
    }

    /**
     * Its result is the storage's canEdit answer for the landscape, computed when the actor runs;
     * deleteLandscape reads it when the finish signal fires.
     */
    class AuthorDeleteTask(private val landscape: LandscapeViewItem) : Actor() {
        private var result = false

        override fun doRun() {
            result = AuthorLandscapeRepository.ensureStorage().canEdit(landscape)
        }

        override fun getResult(): Boolean {
            return result
        }
    }
}

/*
 * Builds and maintains the landscape organizer's list of category rows from several sources, each
 * registered under a tag. The constructor registers the sources and records display order in
 * categoryOrder. loadItems folds every ordered source over a growing list, indexes the result by
 * id and publishes it through itemsState. Change events from the author, recent and native sources
 * become LandscapeItemAction dispatches on itemUpdates, and showcase load states are merged in as
 * server categories. setOrganizerParams has to run before loadItems reaches a tag with no source
 * and before a recent reload finishes, because landscapeOrganizerParams is lateinit.
 */
package app.category

import app.util.BuildConfig
import app.util.Clock
import state.CommenterLoadState
import report.ErrorReporter
import config.FeatureFlags
import app.landscape.LocationSettings
import i18n.Localizer
import rs.core.event.BooleanProperty
import rs.core.event.EventDispatcher
import rs.core.log
import rs.core.task.ReloadTask
import rs.core.task.Task2
import rs.core.task.TaskResult
import app.settings.CategoryViewItem
import app.settings.LandscapeCategoryState
import app.settings.LandscapeItemAction
import app.settings.LandscapeViewItem
import app.init.AppInitializer
import app.store.CoreModel
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * clientTag is used only as the prefix of logTag.
 */
class ViewItemRepository(clientTag: String) {
    /**
     * Must be assigned before reloadRandomCategory sees a new thumbnail or a reload task finishes,
     * since both invoke it directly.
     */
    lateinit var onCategoryStateChanged: (LandscapeCategoryState) -> Unit

    private lateinit var landscapeOrganizerParams: LocationSettings

    /**
     * The published category list. It stays null until loadItems or the first showcase merge
     * assigns it, and handleShowcaseState and reloadCategoryItems both treat null as "nothing
     * published yet".
     */
    private val itemsState = BooleanProperty<MutableList<CategoryViewItem>?>(null)

    /**
     * The listeners are kept in fields so that dispose can remove the exact instances that were
     * added.
     */
    private val onShowcaseChanged: (CommenterLoadState<*>?) -> Unit = { state ->
        handleShowcaseState(state)
    }
    /**
     * The author and recent listeners throw IllegalStateException on a null action instead of
     * ignoring it.
     */
    private val onAuthorChanged: (LandscapeItemAction?) -> Unit = { b ->
        handleAuthorItemChange(b ?: throw IllegalStateException("Required value was null."))
    }
    private val onRecentChanged: (LandscapeItemAction?) -> Unit = { b ->
        handleRecentItemChange(b ?: throw IllegalStateException("Required value was null."))
    }
    private val onNativeChanged: (LandscapeItemAction?) -> Unit = {
        forwardNativeItemChange(it ?: throw IllegalStateException("Required value was null."))
    }
    /**
     * Receives native changes unchanged. Author and recent changes can arrive here twice: once as
     * a copy re-indexed into the native category, then as the original action.
     */
    @JvmField
    var itemUpdates = EventDispatcher<LandscapeItemAction>()
    /**
     * Lookup by category id. It is filled by loadItems (except "banner"), mergeCategoryItems,
     * ensureRecentCategory and finished reload tasks, so it can hold ids that are no longer in
     * itemsState.
     */
    private val categoriesById  = HashMap<String, CategoryViewItem>()
    private val sourcesByTag = HashMap<String, ListMapper<CategoryViewItem>>()
    /**
     * Display order of category ids. It holds registered source tags plus source-less ids such as
     * "create_landscape", which loadItems fills in itself.
     */
    private val categoryOrder = ArrayList<String>()

    /**
     * Lazy, so every loadItems call reuses the same translated CategoryViewItem instance instead
     * of building a new one.
     */
    private val createLandscapeCategoryLazy = lazy { createLandscapeCategory() }
    private val currentCategoryLazy = lazy { createCurrentCategory() }

    private val logTag = clientTag + "::" + "ViewItemRepository"

    /**
     * The order of the calls below fixes categoryOrder. With no limit and user landscapes enabled,
     * it is native, create_landscape, random, near, author, recent, showcaseRepo. When limited,
     * only native, near and showcaseRepo are ordered, though all seven sources stay registered.
     */
    init {
        AppInitializer.ensureInitialized()
        val features = FeatureFlags
        features.isLimited()

        val nativeRepo = NativeLandscapeRepository()
        registerSource("native", nativeRepo, true)
        nativeRepo.getChangeEvent().add(onNativeChanged)

        // create_landscape has no source; loadItems adds it from getCreateLandscapeCategory when
        // it reaches this id.
        if (!features.isLimited() && CoreModel.isUserLandscapesEnabled()) {
            categoryOrder.add("create_landscape")
        }
        registerSource("random", RandomLandscapeCategory(), !features.isLimited())
        registerSource("near", LocationLandscapeRepository(), true)
        val authorRepo = AuthorLandscapeRepository
        registerSource("author", authorRepo, !features.isLimited() && CoreModel.isUserLandscapesEnabled())
        val authorChangeEvent = authorRepo.getChangeEvent()
        authorChangeEvent.add(onAuthorChanged)
        val recentRepo = RecentLandscapeRepository
        registerSource("recent", recentRepo, !features.isLimited() && CoreModel.isUserLandscapesEnabled())
        val recentChangeEvent = recentRepo.getChangeEvent()
        recentChangeEvent.add(onRecentChanged)
        val showcaseRepo = ShowcaseViewItemRepository()
        registerSource("showcaseRepo", showcaseRepo, true)
        showcaseRepo.onItemsChanged.add(onShowcaseChanged)
    }

    private fun getSource(tag: String): ListMapper<CategoryViewItem>? {
        return sourcesByTag[tag]
    }

    /**
     * Keeps every current row that is neither a server category nor "banner", then appends the new
     * server categories. For example, current [N, S, banner] with S a server category, merged with
     * [A, B], gives [N, A, B]. The appended rows are not re-sorted.
     */
    private fun mergeCategoryItems(dynamicCategoryItems: List<CategoryViewItem>) {
        val currentList = itemsState.value ?: emptyList()
        val list = ArrayList<CategoryViewItem>(dynamicCategoryItems.size + 5)
        // add all the existed items, except server categories
        // server category items are replaced later in the loop
        for (item in currentList) {
            if (!item.isServerCategory && item.id != "banner") {
                list.add(item)
            }
        }
        // add server categories containing loaded items
        for (item in dynamicCategoryItems) {
            categoriesById[item.id] = item
            list.add(item)
        }
        itemsState.value = list
    }

    /**
     * Only author and recent can load items here. Any other id is reported and yields null, which
     * makes the reload task finish without a state.
     */
    private fun loadCategoryItems(category: String): List<LandscapeViewItem>? {
        log(logTag, "loadCategoryItems: $category")
        if (category == "author") {
            return ((getSource("author") ?: throw IllegalStateException("Required value was null.")) as AuthorLandscapeRepository).loadLandscapes()
        }
        if (category == "recent") {
            return ((getSource("recent") ?: throw IllegalStateException("Required value was null.")) as RecentLandscapeRepository).loadLandscapes()
        }
        ErrorReporter.report(Exception("loadCategoryItems NOT implemented for $category"))
        return null
    }

    /**
     * Re-indexes the action into the native category first, then applies it to its own category;
     * each step dispatches on itemUpdates.
     */
    private fun handleAuthorItemChange(b: LandscapeItemAction) {
        applyNativeChange(b)
        applyItemChange(b)
    }

    private fun handleRecentItemChange(b: LandscapeItemAction) {
        applyNativeChange(b)
        applyItemChange(b)
    }

    private fun forwardNativeItemChange(event: LandscapeItemAction) {
        itemUpdates.dispatch(event)
    }

    /**
     * Sorts a copy, so the list passed in is left unchanged.
     */
    private fun sortCategories(items: List<CategoryViewItem>): MutableList<CategoryViewItem> {
        val list = items.toMutableList()
        list.sortWith(Comparator { cat1, cat2 ->
            compareCategories(cat1, cat2);
        })
        return list
    }

    /**
     * Rows are ranked by their position in categoryOrder. With order [native, random, near],
     * comparing near to native gives 2 - 0 = 2, so native comes first.
     */
    private fun compareCategories(cat1: CategoryViewItem, cat2: CategoryViewItem): Int {
        val cat1Contains = categoryOrder.indexOf(cat1.id) >= 0
        val cat2Contains = categoryOrder.indexOf(cat2.id) >= 0
        return if (cat1Contains && cat2Contains) {
            categoryOrder.indexOf(cat1.id) -
            categoryOrder.indexOf(cat2.id)
        } else {
          // Only one of the two is in categoryOrder here. A listed category always sorts before an
          // unlisted one. Two unlisted categories compare as equal, so the stable sort keeps their
          // existing relative order.
          if (cat2Contains) 1 else if (cat1Contains) -1 else 0;
        }
    }

    /**
     * Requires a published "random" category with at least one item; otherwise it throws. A state
     * change is sent only when updateThumbnail actually changed the first item's thumbnail URL.
     */
    private fun reloadRandomCategory() {
        val categoryItem = getCategory("random") ?: throw IllegalStateException("Required value was null.")
        val oldThumbnailUrl = categoryItem.items[0].thumbnailUrl
        ((getSource("random") ?: throw IllegalStateException("Required value was null.")) as RandomLandscapeCategory).updateThumbnail(categoryItem)
        if (categoryItem.items[0].thumbnailUrl != oldThumbnailUrl) {
            val event = LandscapeCategoryState("random")
            event.isLoaded = true
            onCategoryStateChanged.invoke(event)
        }
    }

    /**
     * Builds an empty "recent" row only if none exists. When limited, nothing is added. Otherwise
     * the row is a stub, itemsState must already be non-null, and the list is re-sorted by
     * categoryOrder.
     */
    private fun ensureRecentCategory() {
        val category = getCategory("recent")
        if (category == null) {
            val categoryItem = CategoryViewItem("recent", Localizer.translate("Recent"))
            categoryItem.items.clear()
            if (!FeatureFlags.isLimited()) {
                categoryItem.isStub = true
            }
            if (!FeatureFlags.isLimited()) {
                // If user landscapes are disabled, "recent" is absent from categoryOrder, so
                // sorting places it after every listed category.
                categoriesById[categoryItem.id] = categoryItem
                val list = itemsState.value ?: throw IllegalStateException("Required value was null.")
                list.add(categoryItem)
                itemsState.value = sortCategories(list)
            }
        }
    }

    private fun handleShowcaseState(state: CommenterLoadState<*>?) {
        if (state == null) {
            throw IllegalStateException("Required value was null.")
        }
        // Loading states are ignored; only a finished state carries the data to merge.
        if (state.isLoading) {
            return
        }
        var dynamicCategoryItems = state.data as List<CategoryViewItem>?
        if (dynamicCategoryItems == null) {
            dynamicCategoryItems = emptyList()
        }
        // An empty result is merged only when nothing has been published yet, so an empty showcase
        // cannot strip server rows from an existing list.
        if (dynamicCategoryItems.isEmpty() && itemsState.value != null) {
            return
        }
        mergeCategoryItems(dynamicCategoryItems)
    }

    /**
     * A missing category throws in debug builds but is only reported in release builds, where no
     * task is started. categoryItem is captured here and reused by both task callbacks.
     */
    private fun startReloadTask(category: String): Task2? {
        val categoryItem = getCategory(category)
        if (BuildConfig.DEBUG && categoryItem == null) {
            throw IllegalStateException("Category item missing")
        }
        if (categoryItem == null) {
            ErrorReporter.report(IllegalStateException("Category item missing"))
            return null
        }
        val task = object : ReloadTask(Clock.background) {
            private var state: LandscapeCategoryState? = null

            // Runs on the background clock. If loading returns null, state stays null and doFinish
            // does nothing. For "author", isEmpty is never set from the item count.
            override fun doRun() {
                log(logTag, "startReloadTask: doRun")
                val items = loadCategoryItems(category) ?: return
                log(logTag, "startReloadTask: " + items.size + " items loaded in category " + category)
                val event = LandscapeCategoryState(category)
                if (categoryItem.id != "author") {
                    event.isEmpty = items.isEmpty()
                }
                if (!event.isEmpty) {
                    event.isLoaded = true
                }
                state = event
            }

            // Builds a copy of the row, clears it, refills it from its source, and swaps it into
            // categoriesById and the published list. isStub is cleared before the copy, so the
            // copy is not a stub either.
            override fun doFinish(e: TaskResult) {
                val event = state ?: return
                categoryItem.isStub = false
                val previousCategory = categoryItem.copy()
                previousCategory.items.clear()
                refreshCategoryViewItem(previousCategory)
                categoriesById[category] = previousCategory
                // showMore is true only when the refreshed row has more than two items; for
                // example, 3 items gives true and 2 gives false.
                previousCategory.showMore = previousCategory.items.size > 2
                // The published list is changed in place, not reassigned, so
                // onCategoryStateChanged below is the only notification of this change.
                val currentItems = getItems().value ?: return
                if (!event.isEmpty) {
                    // find & replace category
                    val index = currentItems.indexOfFirst { it.id == category }
                    if (index != -1) {
                        currentItems[index] = previousCategory
                    }
                } else {
                    categoriesById.remove(category)
                    // Removes the original captured row; the fresh copy built above is then
                    // discarded.
                    currentItems.remove(categoryItem)
                }
                onCategoryStateChanged.invoke(event)
            }
        }
        task.start()
        return task
    }

    /**
     * Only author and recent can be refreshed; other ids are reported and the item is left
     * unchanged.
     */
    private fun refreshCategoryViewItem(item: CategoryViewItem) {
        AppInitializer.ensureInitialized()
        log(logTag, "updateCategoryViewItem: ${item.id}")
        when (item.id) {
            "author" -> {
                (getSource("author") as AuthorLandscapeRepository?)?.applyCategoryState(item)
            }
            "recent" -> {
                val repo = getSource("recent") ?: throw IllegalStateException("Required value was null.")
                // If the recent source has no items, the row is left as it is, still empty.
                if ((repo as RecentLandscapeRepository).getItems().isNotEmpty()) {
                    repo.applyCategoryState(item)
                    // Marks the first row item whose landscapeId equals the selected id; any later
                    // duplicates stay unselected.
                    if (landscapeOrganizerParams.selectedLandscapeId != null) {
                        var currentItem: LandscapeViewItem? = null
                        val itr = item.items.iterator()
                        while (itr.hasNext()) {
                            val viewItem = itr.next()
                            if (viewItem.landscapeId == landscapeOrganizerParams.selectedLandscapeId) {
                                currentItem = viewItem
                                break
                            }
                        }
                        currentItem?.isSelected = true
                    }
                }
            }
            else -> {
                ErrorReporter.report(Exception("reloadCategoryItems NOT implemented for " + item.id))
            }
        }
    }

    /**
     * Looks only at cached items in the "native" row. A match produces a copy of the action
     * carrying the native index and native item; no native row or no match sends nothing.
     */
    private fun applyNativeChange(event: LandscapeItemAction) {
        val b = event.item
        var index = -1
        val category = getCategories()["native"] ?: return
        val items = category.items
        for (i in 0 until items.size) {
            val it = items[i]
            if (it.isCached && it.landscapeId == b.landscapeId) {
                index = i
                break
            }
        }
        if (index != -1) {
            val eventCopy = LandscapeItemAction(
                index,
                category.items[index],
                event.isChanged,
                event.isRemoved
            )
            itemUpdates.dispatch(eventCopy)
        }
    }

    /**
     * isChanged is checked before isRemoved, so an action with both flags is treated as a
     * replacement. The original action is dispatched even when no matching item was found.
     */
    private fun applyItemChange(event: LandscapeItemAction) {
        var index = -1
        if (event.isChanged) {
            val category = categoriesById[event.category]
            if (category != null) {
                val items = category.items
                for (i in 0 until items.size) {
                    val it = items[i]
                    if (it.landscapeId == event.item.landscapeId) {
                        index = i
                        break
                    }
                }
                if (index != -1) {
                    category.items[index] = event.item
                }
            }
        } else if (event.isRemoved) {
            val category = categoriesById[event.category]
            if (category != null) {
                val items = category.items
                for (i in 0 until items.size) {
                    val it = items[i]
                    if (it.landscapeId == event.item.landscapeId) {
                        index = i
                        break
                    }
                }
                if (index != -1) {
                    category.items.removeAt(index)
                }
            }
        }
        itemUpdates.dispatch(event)
    }

    /**
     * A source registered with false can still be found by tag through getSource, but loadItems
     * never maps it because its tag is not in categoryOrder.
     */
    private fun registerSource(tag: String, source: ListMapper<CategoryViewItem>, nonExternalCategory: Boolean) {
        sourcesByTag[tag] = source
        if (nonExternalCategory) {
            categoryOrder.add(tag)
        }
    }

    /**
     * Parses the short id once and uses it both for the thumbnail URL and on the item itself.
     */
    private fun createRandomItem(landscapeId: String): LandscapeViewItem {
        val viewItem = LandscapeViewItem("random", landscapeId)
        val shortId = LandscapeServer.parseShortId(landscapeId)
        viewItem.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(shortId)
        viewItem.showTitle = false
        viewItem.shortId = shortId
        return viewItem
    }

    private fun createCurrentCategory(): CategoryViewItem {
        return CategoryViewItem("current", "")
    }

    private fun createLandscapeCategory(): CategoryViewItem {
        return CategoryViewItem(
            "create_landscape",
            Localizer.translate("Create landscape from your photo")
        )
    }

    /**
     * Returns the first item that has the id and also passes condition.
     */
    private fun findItemIn(list: List<LandscapeViewItem>, landscapeId: String, condition: (LandscapeViewItem) -> Boolean): LandscapeViewItem? {
        for (item in list) {
            if (item.landscapeId == landscapeId && condition.invoke(item)) {
                return item
            }
        }
        return null
    }

    private fun getCreateLandscapeCategory(): CategoryViewItem {
        return createLandscapeCategoryLazy.value
    }

    private fun getCurrentCategory(): CategoryViewItem {
        return currentCategoryLazy.value
    }

    /**
     * Author items come from the source itself. Other categories return the first item with the id
     * in the indexed row, or null when the row is unknown; previousResult works as a found flag.
     */
    fun getItem(categoryId: String, landscapeId: String): LandscapeViewItem? {
        if (categoryId == "author") {
            return (getSource("author") as AuthorLandscapeRepository?)?.getLandscapeById(landscapeId)
        }
        var item: LandscapeViewItem? = null
        var itemFound: LandscapeViewItem? = null
        val categoryItem = categoriesById[categoryId] ?: return null
        var previousResult = 0
        val itr1 = categoryItem.items.iterator()
        while (itr1.hasNext() && previousResult == 0) {
            item = itr1.next()
            if (item.landscapeId == landscapeId) {
                previousResult = 1
                itemFound = item
            }
        }
        return itemFound
    }


    /**
     * Searches rows in published order and returns the first match. It throws if nothing has been
     * published yet.
     */
    fun findItemWhere(landscapeId: String, condition: (LandscapeViewItem) -> Boolean): LandscapeViewItem? {
        val categories = itemsState.value ?: throw IllegalStateException("Required value was null.")
        var itemFound: LandscapeViewItem? = null
        var i = 0
        val n = categories.size
        while (i < n) {
            val items =  categories[i]
            val item = findItemIn(items.items, landscapeId, condition)
            if (item != null) {
                itemFound = item
                break
            }
            ++i
        }
        return itemFound
    }

    fun getShowcaseRepo(): ShowcaseViewItemRepository {
        return (getSource("showcaseRepo") ?: throw IllegalStateException("Required value was null.")) as ShowcaseViewItemRepository
    }

    /**
     * Returns false when there is no showcase source or no current state.
     */
    fun isShowcaseLoading(): Boolean {
        return (getSource("showcaseRepo") as ShowcaseViewItemRepository?)?.onItemsChanged?.value?.isLoading ?: false
    }

    /**
     * A tap on a showcase item (ShowcaseActions.itemClickHandler). What the repository does with it
     * is shown nowhere in the code (README): nothing; the organizer's own onItemClick handles taps.
     */
    fun handleItemClick(item: LandscapeViewItem) {}

    /**
     * Only author and recent items are accepted; any other category throws "Not supported". The
     * item is handed to its own source.
     */
    fun removeItem(item: LandscapeViewItem) {
        val category = item.category
        if (category != "author") {
            if (category != "recent") {
                throw IllegalStateException("Not supported")
            } else {
                (getSource("recent") as RecentLandscapeRepository?)?.refreshLandscape(item)
            }
        } else {
            (getSource("author") as AuthorLandscapeRepository?)?.updateLandscape(item)
        }
    }

    /**
     * Walks categoryOrder. Each registered source receives the list built so far, and its result
     * replaces that list. An id with no source adds its fixed row, but only when reverseOrder is
     * false.
     */
    fun loadItems() {
        AppInitializer.ensureInitialized()
        val startTime = Clock.now()
        var categories = ArrayList<CategoryViewItem>()
        val itr = categoryOrder.iterator()
        while (true) {
            if (!itr.hasNext()) {
                break
            }
            val category = itr.next()
            val source = sourcesByTag[category]
            if (source != null ) {
                categories = ArrayList(source.map(categories))
            }
            if (source == null) {
                if (!landscapeOrganizerParams.reverseOrder) {
                    if (category == "create_landscape") {
                        categories.add(getCreateLandscapeCategory())
                    } else if (category == "current") {
                        categories.add(getCurrentCategory())
                    }
                }
            }
        }
        // Every row except "banner" is indexed. Stubs, and author rows holding stub items, start a
        // reload; at that point itemsState still holds the previous list, or null on the first
        // load.
        var i = 0
        val n = categories.size
        while (i < n) {
            val category = categories[i]
            if (category.id != "banner") {
                categoriesById[category.id] = category
            }
            if (category.isStub || (category.id == "author" && category.items.any { it.isStub })) {
                reloadCategoryItems(category.id)
            }
            i++
        }
        log(logTag, "loadItems: finished in " + (Clock.now() - startTime) + " ms")
        // Publishes the result only after all reloads have been started.
        itemsState.value = categories
    }

    /**
     * The deleted items are only counted for the log; the whole category is reloaded.
     */
    fun onLandscapesDeleted(category: String, items: List<LandscapeViewItem>) {
        log(logTag, "onLandscapesDeletedFromCategory: cat=" + category + ", count=" + items.size)
        reloadCategoryItems(category)
    }

    /**
     * "random" is refreshed synchronously and returns no task. For other categories the returned
     * task is null if the row is still missing.
     */
    fun reloadCategoryItems(category: String): Task2? {
        log(logTag, "reloadCategoryItems: $category")
        AppInitializer.ensureInitialized()
        if (category == "random") {
            reloadRandomCategory()
            return null
        }
        val categoryItem = getCategory(category)
        // categoryItem stays null after ensureRecentCategory; startReloadTask looks the row up
        // again and finds the new stub.
        if (categoryItem == null && category == "recent") {
            ensureRecentCategory()
        }
        // An empty, already published row is flagged as a stub, and the same list is assigned back
        // to itemsState.
        if (categoryItem != null && categoryItem.items.isEmpty() && itemsState.value != null) {
            categoryItem.isStub = true
            itemsState.value = itemsState.value
        }
        return startReloadTask(category)
    }

    /**
     * Forwards the parameters to each registered source. random is enabled only when the selected
     * id is exactly "#random". Because the near source is always registered, a null locationInfo
     * throws here.
     */
    fun setOrganizerParams(landscapeOrganizerParams: LocationSettings) {
        this.landscapeOrganizerParams = landscapeOrganizerParams
        (getSource("native") as NativeLandscapeRepository?)?.setParams(landscapeOrganizerParams)
        (getSource("author") as AuthorLandscapeRepository?)?.setParams(landscapeOrganizerParams)
        (getSource("recent") as RecentLandscapeRepository?)?.organizerParams = landscapeOrganizerParams
        (getSource("random") as RandomLandscapeCategory?)?.randomEnabled = "#random" == landscapeOrganizerParams.selectedLandscapeId
        (getSource("near") as LocationLandscapeRepository?)
            ?.setMyLocationInfo(landscapeOrganizerParams.locationInfo ?: throw IllegalStateException("Required value was null."))
    }

    /**
     * Searches the showcase's latest data, not itemsState. It returns silently when the category
     * or landscape is absent, and calls updateItemPremium on the matching item.
     */
    fun selectShowcaseItem(category: String, landscapeId: String) {
        val source = getSource("showcaseRepo")
        val repo = source as? ShowcaseViewItemRepository ?: return
        val categories = repo.onItemsChanged.value.data as List<CategoryViewItem>?
        var item: CategoryViewItem? = null
        if (categories != null) {
            val itr = categories.iterator()
            while (itr.hasNext()) {
                val candidate = itr.next()
                if (candidate.id == category) {
                    item = candidate
                    break
                }
            }
            if (item == null) {
                return
            }
            var itemFound: LandscapeViewItem? = null
            val itr1 = item.items.iterator()
            while (itr1.hasNext()) {
                val candidate = itr1.next()
                if (candidate.landscapeId == landscapeId) {
                    itemFound = candidate
                    break
                }
            }
            if (itemFound != null) {
                repo.updateItemPremium(itemFound)
            }
        }
    }

    /**
     * landscapeInfo must be non-null or this throws. Only the author and recent sources can return
     * true; every other category returns false.
     */
    fun acceptsItem(item: LandscapeViewItem): Boolean {
        val landscapeInfo = item.landscapeInfo ?: throw IllegalStateException("Required value was null.")
        landscapeInfo.localPath
        val source = sourcesByTag[item.category]
        if (item.category == "author" && source is AuthorLandscapeRepository) {
            return source.isEditable(item)
        }
        if (item.category == "recent" && source is RecentLandscapeRepository) {
            return source.isEditable(item)
        }
        return false
    }

    /**
     * Author is checked before recent, so a landscape known to both returns "author". It returns
     * null after logging when neither source has it.
     */
    fun findCategoryForLandscape(landscapeId: String): String? {
        val authorSource = getSource("author") as AuthorLandscapeRepository?
        if (authorSource != null && authorSource.containsLandscape(landscapeId)) {
            return "author"
        }
        val recentSource = getSource("recent") as RecentLandscapeRepository?
        if (recentSource != null && recentSource.containsLandscape(landscapeId)) {
            return "recent"
        }
        log(logTag, "Could not find category for " + landscapeId)
        return null
    }

    /**
     * The author and recent sources are shared objects rather than instances created here, so only
     * this repository's listeners are removed from them. The showcase and native sources are
     * disposed.
     */
    fun dispose() {
        val showcaseSource = getSource("showcaseRepo") as ShowcaseViewItemRepository?
        showcaseSource?.onItemsChanged?.remove(onShowcaseChanged)
        showcaseSource?.dispose()
        val authorSource = getSource("author") as AuthorLandscapeRepository?
        authorSource?.getChangeEvent()?.remove(onAuthorChanged)
        val recentSource = getSource("recent") as RecentLandscapeRepository?
        recentSource?.getChangeEvent()?.remove(onRecentChanged)
        val nativeSource = getSource("native") as NativeLandscapeRepository?
        nativeSource?.dispose()
        itemUpdates.dispose()
        itemsState.dispose()
    }

    /**
     * Throws if no random source is registered. It returns null when that source has no current
     * random id.
     */
    fun pickRandomItem(): LandscapeViewItem? {
        return createRandomItem(
            (getSource("random") ?: throw IllegalStateException("Required value was null.")).let {
                (it as RandomLandscapeCategory).currentRandomId()
            }
            ?: return null
        )
    }

    /**
     * Returns the live property; callers observe and can edit the same list this class mutates.
     */
    fun getItems(): BooleanProperty<MutableList<CategoryViewItem>?> {
        return itemsState
    }

    /**
     * Returns the live mutable map behind a read-only Map type.
     */
    fun getCategories(): Map<String, CategoryViewItem> {
        return categoriesById
    }

    fun getCategory(category: String): CategoryViewItem? {
        return categoriesById[category]
    }
}

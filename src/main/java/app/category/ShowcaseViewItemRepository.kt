/*
 * Builds showcase categories from YoModel.showcaseRepo and publishes them through onItemsChanged,
 * a load-state property that goes from idle to loading to loaded or error. loadMore picks a
 * source: it waits for a running showcase load, prepares from the cached model, or reads the local
 * database first. Each path ends in a task whose doRun builds and sorts categories on a background
 * thread. Its doFinish then runs on the main thread, drops landscapes lacking info, sets the new
 * and premium flags and publishes the list. A license listener rebuilds the list when the
 * unlimited state flips, and dispose detaches it.
 */
package app.category

import app.settings.CategoryViewItem
import app.settings.LandscapeViewItem
import app.store.CoreModel
import app.util.Clock
import i18n.Localizer
import report.ErrorReporter
import app.init.AppInitializer
import state.CommenterLoadState
import rs.core.d
import rs.core.p
import rs.core.event.BooleanProperty
import rs.core.task.ListTask
import rs.core.task.Task2
import rs.core.task.TaskResult
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.showcase.GroupModel
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ShowcaseLandscapeModel
import yo.lib.mp.model.landscape.showcase.ShowcaseModel
import yo.lib.mp.model.options.DebugOptions
import rs.core.event.SignalListener

class ShowcaseViewItemRepository : ItemSource {
    /**
     * The isLoading state of this property is the only guard against overlapping loads in
     * loadMore.
     */
    val onItemsChanged = BooleanProperty(CommenterLoadState.idle<Any>())
    /**
     * Cached so onLicenseChange reloads only on a real change; createCategory also reads it to
     * clear premium flags.
     */
    private var isUnlimited = YoModel.licenseManager.isUnlimited

    private val licenseManagerListener = SignalListener {
        onLicenseChanged()
    }
    /**
     * Last published list; emptied when a fresh showcase load succeeds, then replaced in doFinish.
     */
    private var items = listOf<CategoryViewItem>()

    /**
     * Registered at construction; dispose must be called to remove it from the license manager.
     */
    init {
        YoModel.licenseManager.onChange.add(licenseManagerListener)
    }

    private fun prepareResults(showcase: ShowcaseModel): List<CategoryViewItem> {
        // Runs inside the prepare task's doRun, which must stay off the main thread.
        AppInitializer.checkBackgroundThread()
        p(TAG, "prepareResults")
        val startTime = Clock.now()
        val items = ArrayList<CategoryViewItem>(showcase.groups.size)
        var i = 0
        val n = showcase.groups.size
        while (i < n) {
            items.add(createCategory(showcase.groups[i]))
            i++
        }
        // A snapshot of creation order is needed because sorting in place would change the indexes
        // the comparator reads.
        val i1 = items.toList()
        // New categories come first, and ties keep server order: groups A (old), B (new), C (new)
        // sort to B, C, A.
        items.sortWith(Comparator { c1, c2 -> compareCategoryItems(i1, c1, c2) })
        d(TAG, "prepareResults: finished in " + (Clock.now() - startTime) + " ms")
        return items
    }

    private fun compareCategoryItems(
        itemList: List<CategoryViewItem>,
        o1: CategoryViewItem,
        o2: CategoryViewItem
    ): Int {
        val age1 = o1.isNew
        val age2 = o2.isNew
        if (age1 && !age2) {
            return -1
        }
        if (!age1 && age2) {
            return 1
        }
        // Each indexOf is a linear scan, so each comparison costs O(n).
        val i1 = itemList.indexOf(o1)
        val i2 = itemList.indexOf(o2)
        return i1 - i2
    }


    private fun updateCategoryLandscapes(items: List<CategoryViewItem>): List<CategoryViewItem> {
        AppInitializer.checkMainThread()
        val startTime = Clock.now()
        // Each missing-info kind is reported once per pass, so a bad showcase does not flood the
        // error log.
        var nullLandscapeInfoLogged = false
        var nullServerInfoLogged = false
        for (c in items) {
            val itemList = c.items
            val cleanItemList = ArrayList<LandscapeViewItem>()
            var i = 0
            val n = itemList.size
            while (i < n) {
                val item = itemList[i]
                val landscapeInfo = LandscapeInfoCollection.getOrNull(item.landscapeId)
                // Landscapes without LandscapeInfo or serverInfo are dropped from the category,
                // not shown.
                if (landscapeInfo == null) {
                    if (!nullLandscapeInfoLogged) {
                        ErrorReporter.log(
                            RuntimeException(
                                "LandscapeInfo missing for ${item.landscapeId}"
                            )
                        )
                        nullLandscapeInfoLogged = true
                    }
                    i++
                    continue
                }
                val serverInfo = landscapeInfo.serverInfo
                if (serverInfo == null) {
                    if (!nullServerInfoLogged) {
                        ErrorReporter.log(RuntimeException("ServerInfo missing for ${item.landscapeId}"))
                        nullServerInfoLogged = true
                    }
                    i++
                    continue
                }

                // A landscape is new only inside a category that is not new itself, when its
                // timestamp is under 14 days old and its info flag is set. Example: a timestamp 3
                // days old with isNew true gives new; 20 days old gives not new.
                item.isNew = !c.isNew && Clock.now() - landscapeInfo.timestamp < recentThresholdMs()
                if (item.isNew) {
                    item.isNew = landscapeInfo.isNew
                }
                updatePremiumState(item)
                cleanItemList.add(item)
                i++
            }
            c.items = cleanItemList.toMutableList()
        }

        d(TAG, "updateCategoryLandscapes: finished in ${Clock.now() - startTime} ms")

        return items
    }

    private fun updatePremiumState(item: LandscapeViewItem) {
        // Precondition: info and serverInfo exist, otherwise checkNotNull throws
        // IllegalStateException; updateItemPremium calls this directly, so its callers carry the
        // same duty.
        val landscapeInfo = checkNotNull(LandscapeInfoCollection.getOrNull(item.landscapeId))
        val serverInfo = checkNotNull(landscapeInfo.serverInfo)
        item.isPremium = false
        val unlockFreeLandscapes = DebugOptions.isLandscapesLockingDisabled
        // On a non-free license the item stays non-premium and isAvailable is left untouched.
        if (!YoModel.licenseManager.isFree) {
            return
        }
        item.isPremium = !unlockFreeLandscapes && serverInfo.isPremium
        // A premium landscape in trial mode becomes available and loses its premium mark.
        if (item.isPremium) {
            // if available, override premium
           item.isAvailable = landscapeInfo.isTrialMode()
           item.isPremium = !item.isAvailable
        }
    }

    private fun onShowcaseUpdateDone(task: Task2) {
        onUpdateTaskDone()
    }

    private fun onShowcaseLoadDone(task: Task2) {
         handleUpdateTaskFinished()
    }

    private fun onShowcaseRefreshDone(task: Task2) {
        handleUpdateTaskFinished()
    }

    /**
     * Runs after cached items are published and requests a fresh showcase load; no rebuild
     * listener is attached on this path.
     */
    private fun onReadShowcaseDone(showcase: LandscapeShowcaseRepository, e: TaskResult) {
        showcase.requestLoadShowcaseTask()
    }

    /**
     * Requests a fresh load and rebuilds the list through handleUpdateTaskFinished once it
     * finishes.
     */
    private fun loadShowcase(showcase: LandscapeShowcaseRepository, e: TaskResult) {
        showcase.requestLoadShowcaseTask()
        showcase.onShowcaseLoadFinished.addOnce { onShowcaseRefreshDone(it) }
    }

    /**
     * Callback for the database read: if the read produced a loaded model, it is shown at once and
     * then refreshed; otherwise the method waits for a showcase load.
     */
    private fun loadMore( showcase: LandscapeShowcaseRepository, task: Task2) {
        if (showcase.showcaseModel.isLoaded) {
            // use cached showcase to show item list asap
            p(TAG, "loadMore: preparing result from cache")
            val createTask = createPrepareResultsTask()
            createTask.onFinishSignal.addOnce { loadShowcase(showcase, it) }
            createTask.start()
        } else {
            // wait for background task finish
            p(TAG, "loadMore: waiting for update task to finish")
            showcase.requestLoadShowcaseTask()
            showcase.onShowcaseLoadFinished.addOnce { onShowcaseUpdateDone(it) }
        }
    }
    private fun createCategory(group: GroupModel): CategoryViewItem {
        // The group id becomes the category id; saveGroupState parses it back with toLong.
        val id = group.groupId.toString()
        val serverModel = group.serverModel
        val localModel = group.localModel
        val item = CategoryViewItem(id, Localizer.localize(serverModel.name))
        item.isServerCategory = true
        item.isPremium = serverModel.isPremium

        // Age is in milliseconds; it is stored only for new categories.
        val age = Clock.now() - localModel.timestamp
        item.isNew = age < recentThresholdMs() && localModel.isNew
        if (item.isNew) {
            item.age = age
        }
        val itemList = ArrayList<LandscapeViewItem>()
        val bypassLocking = DebugOptions.isLandscapesLockingDisabled
        var i = 0
        val n = serverModel.landscapes.size
        while (i < n) {
            val landscapeViewItem = createItem(id, serverModel.landscapes[i])
            // updatePremiumState recomputes this flag again in doFinish.
            if (bypassLocking || this.isUnlimited) {
                landscapeViewItem.isPremium = false
            }
            itemList.add(landscapeViewItem)
            i++
        }
        item.items = itemList
        item.showLink = id == "13" && !CoreModel.instance.isSberStore()
        return item
    }

    private fun createPrepareResultsTask(): Task2 {
        val showcase = YoModel.showcaseRepo.showcaseModel
        // doRun fills resultList off the main thread, and doFinish publishes it on the main
        // thread, as the thread checks in the called methods require.
        class CreateListItemsTask : ListTask() {
            private val resultList = ArrayList<CategoryViewItem>()
            override val results: MutableList<CategoryViewItem>
                get() = resultList

            override fun doRun() {
                // Cleared so that running the task again replaces the results instead of adding to
                // them.
                resultList.clear()
                resultList.addAll(prepareResults(showcase))
            }

            override fun doFinish(e: TaskResult) {
                val updatedItems = updateCategoryLandscapes(results)
                p(TAG, "createPrepareResultsTask: finished. Item count ${updatedItems.size}")
                items = updatedItems
                onItemsChanged.set(CommenterLoadState.loaded(updatedItems))
            }

        }
        return CreateListItemsTask()
    }

    private fun recentThresholdMs(): Long {
        // 14 days, which is 1,209,600,000 ms.
        return 1000L * 60 * 60 * 24 * 14
    }

    private fun onLicenseChange() {
        p(TAG, "onLicenseChange")
        val old = this.isUnlimited
        val current = YoModel.licenseManager.isUnlimited
        if (current != old) {
            this.isUnlimited = current
            // If a load is already running, loadMore returns at once and this change triggers no
            // rebuild.
            loadMore()
        }
    }

    private fun onLicenseChanged() {
        onLicenseChange()
    }


    /**
     * After a showcase load finishes, a loaded model starts a new prepare task; otherwise an error
     * state with null data is published.
     */
    private fun handleUpdateTaskFinished() {
        var ok = false
            var model = YoModel.showcaseRepo.showcaseModel
            ok = model.isLoaded
            p(TAG, "handleUpdateTaskFinished: ok=" + ok)
            if (ok) {
                items = listOf<CategoryViewItem>()
            }
            if (!ok) {
                onItemsChanged.set(CommenterLoadState.error<Any>(null))
                return
            }
            val updateListTask = createPrepareResultsTask()
            updateListTask.start()

    }

    private fun onUpdateTaskDone() {
        handleUpdateTaskFinished()
    }

    fun updateItemPremium(item: LandscapeViewItem) {
        updatePremiumState(item)
    }

    /**
     * Stores the category's isNew flag and marks it notified. Ids that do not parse as Long, such
     * as "random", hit the catch; unknown group ids return silently.
     */
    fun saveGroupState(item: CategoryViewItem) {
        AppInitializer.checkMainThread()

        val showcase = YoModel.showcaseRepo.showcaseModel
        try {
            val groupId = item.id.toLong()
            val groupModel = showcase.groups.firstOrNull { it.groupId == groupId } ?: return
            groupModel.localModel.isNew = item.isNew
            groupModel.localModel.isNotified = true
            YoModel.showcaseRepo.writeGroupAsync(groupModel)
        }
        catch (e: NumberFormatException) {
            e.printStackTrace()
        }
    }

    fun dispose() {
        YoModel.licenseManager.onChange.remove(licenseManagerListener)
        onItemsChanged.dispose()
    }

    /**
     * Adds to the caller's list and returns that same list. A loading or error state adds nothing,
     * and only an idle state starts a load, so an error state does not retry here.
     */
    override fun map(list: MutableList<CategoryViewItem>): List<CategoryViewItem> {
        p(TAG, "composeItemList")
        val itemsState = onItemsChanged.value
        if (itemsState.isLoaded) {
            itemsState.data?.let { items ->
                list.addAll(items as Collection<CategoryViewItem>)
            }
        } else if (itemsState.isIdle) {
            loadMore()
        }
        return list
    }

    fun loadMore() {
        p(TAG, "loadMore:")
        AppInitializer.checkMainThread()
        if (onItemsChanged.value.isLoading) {
            p(TAG, "loadMore: Already loading")
            return
        }
        // Set before any branch so that repeated calls during the asynchronous work return early.
        onItemsChanged.set(CommenterLoadState.loading())

        val showcaseRepo = checkNotNull(YoModel.showcaseRepo)
        // A load in progress is awaited, and the list is then rebuilt through
        // handleUpdateTaskFinished.
        if (showcaseRepo.isShowcaseLoading()) {
            p(TAG, "loadMore: waiting for update task to finish")
            showcaseRepo.onShowcaseLoadFinished.addOnce { onShowcaseLoadDone(it) }
            return
        }

        if (showcaseRepo.showcaseModel.isLoaded) {
            // use cached showcase to show item list asap
            p(TAG, "loadMore: preparing result from cache")
            val createTask = createPrepareResultsTask()
            createTask.onFinishSignal.addOnce { onReadShowcaseDone(showcaseRepo, it) }
            createTask.start()
            return
        }

        // read showcase from local database
        p(TAG, "loadMore: loading showcase from DB")
        // The listener is attached before the read starts so the finish signal is not missed.
        showcaseRepo.onReadShowcaseFinished.addOnce { loadMore( showcaseRepo, it) }
        showcaseRepo.readShowcaseDatabase()
    }

    companion object {
        private const val TAG = "LandscapeOrganizer::ShowcaseViewItemRepository"

        /**
         * Builds the full id from the short one, takes the thumbnail from the short id, and copies
         * download counts only for category "13".
         */
        fun createItem(category: String, landscapeModel: ShowcaseLandscapeModel): LandscapeViewItem {
            val id = landscapeModel.id.toString()
            val fullId = LandscapeServer.resolvePhotoLandscapeId(id)
            val item = LandscapeViewItem(category, fullId)
            item.shortId = id
            item.title = landscapeModel.name
            item.showTitle = false
            item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(id)
            if (category.equals("13", ignoreCase = true)) {
                item.downloads = landscapeModel.downloads
            }
            item.hasNightView = landscapeModel.hasView(LandscapeViewInfo.ID_NIGHT)
            item.isOffline = landscapeModel.isWithWater
            return item
        }
    }
}

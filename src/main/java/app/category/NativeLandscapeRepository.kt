/*
 * Builds the "Live landscapes" category from the fixed list of native landscape ids, with titles,
 * asset thumbnails and lock flags. map calls loadItems, which also keeps the built list in items
 * so later change events can report positions. handleCollectionInfoChange fills a missing
 * thumbnail for currentItem once its info appears in LandscapeInfoCollection, then stops listening
 * and dispatches an addition on changeEvent. dispose detaches that listener and clears every
 * change subscriber.
 */
package app.category

import config.FeatureFlags
import app.landscape.LocationSettings
import app.settings.CategoryViewItem
import app.settings.LandscapeItemAction
import app.settings.LandscapeViewItem
import app.util.Clock
import rs.core.event.EventDispatcher
import rs.core.event.EventListenerFactory
import rs.core.file.StoragePaths
import rs.core.p
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.options.DebugOptions
import i18n.Localizer

class NativeLandscapeRepository : ItemSource {
    private var currentItem: LandscapeViewItem? = null
    private var items: List<LandscapeViewItem> = ArrayList()
    private var baseUrl: String? = null
    private var fallbackUrl: String? = null
    private val changeEvent = EventDispatcher<LandscapeItemAction>()
    /**
     * The listener is held in a field so the same instance can be removed later.
     */
    private val collectionListener = EventListenerFactory.create<rs.core.event.Event> { handleCollectionInfoChange() }

    /**
     * Does nothing until currentItem is set and its id is in the collection. The listener is
     * removed before the lookup, so later collection changes do not run it again. The event goes
     * out only if the item had no thumbnail and is still in the last loaded list.
     */
    private fun handleCollectionInfoChange() {
        val item: LandscapeViewItem = currentItem ?: return
        if (LandscapeInfoCollection.has(item.landscapeId)) {
            LandscapeInfoCollection.onChange.remove(collectionListener)
            val info = LandscapeInfoCollection.getOrNull(item.landscapeId)
            if (info != null) {
                if (item.thumbnailUrl == null) {
                    item.thumbnailUrl = buildThumbnailUrl(info)
                    p("NativeLandscapeRepository", "handleCollectionInfoChange: info update for ${item.landscapeId}")
                    val index = items.indexOf(item)
                    if (index > -1) {
                        changeEvent.dispatch(LandscapeItemAction.createAddition(index, item))
                    }
                }
            }
        }
    }

    /**
     * Native ids only: any other id throws Error, and a null id throws IllegalStateException.
     */
    private fun buildThumbnailUrl(info: LandscapeInfo): String {
        val landscapeId = info.id ?: throw IllegalStateException("Required value was null.")
        if (LandscapeInfo.isNative(landscapeId)) {
            return getThumbnailUrl(landscapeId)
        } else {
            throw Error("NOT supported")
        }
    }

    /**
     * Ids with no info in the collection are skipped, so the result can be shorter than
     * NativeLandscapeIds.IDS. A missing manifest name or info id throws. isLocked runs first so
     * isPremium is current, and premium items then hide their title unless showLockedTitles allows
     * it.
     */
    private fun loadItems(): MutableList<LandscapeViewItem> {
        p("NativeLandscapeRepository", "loadItems: started")
        val startTime = Clock.now()
        val landscapeIds: List<String> = listOf(*NativeLandscapeIds.IDS)

        val itemList: MutableList<LandscapeViewItem> = ArrayList(landscapeIds.size + 1)
        for (landscapeId in landscapeIds) {
            val info: LandscapeInfo? = LandscapeInfoCollection.getOrNull(landscapeId)
            if (info == null) {
                continue
            }
            val title = info.manifest.name ?: throw IllegalStateException("Required value was null.")
            val localizedTitle = Localizer.translate(title)
            val item = LandscapeViewItem("native", info.id ?: throw IllegalStateException("Required value was null."))
            item.landscapeInfo = info
            item.title = localizedTitle
            item.thumbnailUrl = buildThumbnailUrl(info)
            item.showTitle = localizedTitle.isNotEmpty()
            isLocked(item)
            if (item.isPremium and !FeatureFlags.showLockedTitles()) {
                item.showTitle = false
            }
            itemList.add(item)
        }
        p("NativeLandscapeRepository", "loadItems: finished in ${Clock.now() - startTime} ms")
        this.items = itemList
        return itemList
    }

    override fun map(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val category = CategoryViewItem("native", Localizer.translate("Live landscapes"))
        val itemList = loadItems()
        category.items.addAll(itemList)
        list.add(category)
        return list
    }

    fun dispose() {
        LandscapeInfoCollection.onChange.remove(collectionListener)
        changeEvent.removeAll()
    }

    fun getChangeEvent(): EventDispatcher<LandscapeItemAction> {
        return changeEvent
    }

    /**
     * Stores the location name and the resolved id in these fields as they stand.
     */
    fun setParams(params: LocationSettings) {
        baseUrl = params.locationName
        fallbackUrl = params.resolvedLocationId
    }

    companion object {
        fun getThumbnailUrl(id: String): String {
            val translatedId = id.substring(id.lastIndexOf(".") + 1, id.length)
            val url = "assets://landscape/thumb/$translatedId.jpg"
            if (FeatureFlags.isAssetUrlSupported()) {
                return url
            }
            return "file://" + StoragePaths.resolvePath(url)
        }

        // Updates the trial and premium lock flags of the item and returns whether either changed.
        fun isLocked(viewItem: LandscapeViewItem): Boolean {
            val info = viewItem.landscapeInfo ?: throw IllegalStateException("Required value was null.")
            val locked = !DebugOptions.isLandscapesLockingDisabled
            var updated = false
            val licenseManager = YoModel.licenseManager
            val limitedAccess = licenseManager.isFree
            // old starts as "premium and restricted": a free license, a premium landscape, and not
            // a native one covered by allowing all natives.
            var old = limitedAccess && info.isPremium() &&
                    !(info.isNative() && licenseManager.allNativeLandscapesAllowed())
            // With old true, a trialDaysCounter of 3 gives isAvailable true and isPremium false,
            // and a counter of 0 gives isAvailable false and isPremium true. With locking
            // disabled, both flags are stored false, but updated still compares the unmasked
            // values.
            var available = old && info.trialDaysCounter != 0
            if (viewItem.isAvailable != available) {
                updated = true
            }
            viewItem.isAvailable = (available and locked)
            old = old && info.trialDaysCounter == 0
            if (old != viewItem.isPremium) {
                updated = true
            }
            viewItem.isPremium = (old and locked)
            return updated
        }
    }
}

/*
 * Builds the "Nearby" category from the landscapes the server lists for the current location. map
 * loads the items through loadItems and buildItems, and adds the category only when there is at
 * least one item. setMyLocationInfo has to be called before map, because myLocationInfo is
 * lateinit and reading it earlier throws.
 */
package app.category

import i18n.Localizer
import app.location.Location2
import app.location.LocationInfo
import app.settings.CategoryViewItem
import app.settings.NearLandscapeItem
import app.util.Clock
import rs.core.p
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo

class LocationLandscapeRepository: ItemSource {
    private lateinit var myLocationInfo: LocationInfo

    /**
     * A null array gives an empty list. Each item gets its id and thumbnail from the short id, and
     * a null shortId throws. Every item is marked featured and unlocked. isNearby is set only when
     * local info with a manifest exists for the resolved id.
     */
    private fun buildItems(serverLandscapes: Array<Location2.Landscape>?): MutableList<NearLandscapeItem> {
        val result = ArrayList<NearLandscapeItem>()
        serverLandscapes?.let {
            for (landscape in it) {
                val landscapeId = LandscapeServer.resolvePhotoLandscapeId(landscape.shortId)
                val item = NearLandscapeItem(landscapeId)
                item.title = landscape.name
                item.shortId = landscape.shortId?:throw IllegalStateException("Required value was null.")
                item.thumbnailUrl = LandscapeServer.resolvePhotoThumbnailUrl(landscape.shortId)

                val info = LandscapeInfoCollection.getOrNull(landscapeId)
                item.isFeatured = true
                item.hasNightView = landscape.hasView(LandscapeViewInfo.ID_NIGHT)
                item.isUnlocked = true
                if (info != null && info.hasManifest) {
                    item.isNearby = true
                }
                result.add(item)
            }
        }
        return result
    }

    private fun loadItems(): MutableList<NearLandscapeItem> {
        val startTime = Clock.now()
        val landscapes = myLocationInfo.getServer().landscapes
        val result = ArrayList<NearLandscapeItem>()
        val unitedItems = buildItems(landscapes)
        p("LocationLandscapeRepository", "loadItems: started. server info count ${landscapes?.size}")
        result.addAll(unitedItems)
        p("LocationLandscapeRepository", "loadItems: finished in ${Clock.now() - startTime} ms with ${unitedItems.size} items")
        return result
    }

    /**
     * Returns the same list, unchanged when no items were found, so the caller gets no empty
     * Nearby section.
     */
    override fun map(list: MutableList<CategoryViewItem>): MutableList<CategoryViewItem> {
        val category = CategoryViewItem("near", Localizer.translate("Nearby"))
        val result: MutableList<NearLandscapeItem> = loadItems()
        if (result.isNotEmpty()) {
            category.items.addAll(result)
        }
        if (result.isEmpty()) {
            return list
        }
        list.add(category)
        return list
    }

    fun setMyLocationInfo(value: LocationInfo) {
        myLocationInfo = value
    }

    companion object {
    }
}

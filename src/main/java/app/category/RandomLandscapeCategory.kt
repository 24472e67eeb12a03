/*
 * Supplies a "random" category that holds one landscape item, and appends it to the category list.
 * The item's thumbnail follows the random landscape controller's current pick. currentRandomId
 * chooses the id, currentThumbnailUrl turns it into a photo thumbnail URL, and updateThumbnail
 * refreshes an already built category in place.
 */
package app.category

import app.settings.CategoryViewItem
import app.settings.LandscapeViewItem
import i18n.Localizer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer

class RandomLandscapeCategory: ItemSource {
    var randomEnabled = false

    private fun currentThumbnailUrl(): String? {
        // Returns null when there is no id or the short id cannot be parsed, so the item then has
        // no thumbnail.
        val id = currentRandomId()?.let { LandscapeServer.parseShortId(it) } ?: return null
        return LandscapeServer.resolvePhotoThumbnailUrl(id)
    }
    override fun map(list: MutableList<CategoryViewItem>): List<CategoryViewItem> {
        val item = CategoryViewItem("random", Localizer.localize("Random"))
        if (randomEnabled) {
            item.isNew = true
        }
        val landscapeItem = LandscapeViewItem("random", "#random")
        landscapeItem.thumbnailUrl = currentThumbnailUrl()
        item.items = mutableListOf(landscapeItem)
        // Copies the caller's list rather than adding to it, so the list passed in stays
        // unchanged.
        val resultList = list.toMutableList()
        resultList.add(item)
        return resultList
    }

    /**
     * Once the current pick has expired and a next id exists, the next id is shown ahead of the
     * switch; otherwise the current id is used.
     */
    fun currentRandomId():String? {
        val controller = YoModel.landscapeManager.randomController
        val currentId = controller.currentId
        val nextId = controller?.nextId
        val resultId: String?
        resultId = when {
            (controller?.isCurrentExpired() == true) && (nextId != null) -> nextId
            else -> currentId
        }
        return resultId
    }

    fun updateThumbnail(category: CategoryViewItem) {
        (category.items[0] as LandscapeViewItem).thumbnailUrl = currentThumbnailUrl()
    }
}

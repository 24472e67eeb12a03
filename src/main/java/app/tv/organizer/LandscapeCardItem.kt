/*
 * Value object for one landscape card, pairing its index within the category with the category
 * item and the landscape item.
 */
package app.tv.organizer

import app.settings.CategoryViewItem
import app.settings.LandscapeViewItem

class LandscapeCardItem(
    val position: Int,
    val categoryItem: CategoryViewItem,
    val landscapeItem: LandscapeViewItem
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LandscapeCardItem) return false

        if (position != other.position) return false
        if (categoryItem != other.categoryItem) return false
        if (landscapeItem != other.landscapeItem) return false

        return true
    }

    /**
     * Combines the same three fields that equals compares, so equal items always hash alike.
     */
    override fun hashCode(): Int {
        var result = position
        result = 31 * result + categoryItem.hashCode()
        result = 31 * result + landscapeItem.hashCode()
        return result
    }

    override fun toString(): String {
        // Prints only the ids instead of the full items.
        return "pos=$position, cat=${categoryItem.id}, landscape=${landscapeItem.landscapeId}"
    }
}

/*
 * Compares two snapshots of a category's item list for DiffUtil. Sizes come from each snapshot's
 * items. Items match by equality, and their contents match on landscapeId and category only.
 */
package diff

import androidx.recyclerview.widget.DiffUtil
import app.settings.CategoryViewItem

class ItemsDiffCallback(
    private val old: CategoryViewItem,
    private val new: CategoryViewItem
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return old.items.size
    }

    override fun getNewListSize(): Int {
        return new.items.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // When the thumbnail setting differs between snapshots, no pair counts as the same, so
        // DiffUtil treats every old row as removed and every new row as inserted.
        if (this.old.showThumbnails != this.new.showThumbnails) return false
        return this.old.items[oldItemPosition] == this.new.items[newItemPosition]
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        if (this.old.showThumbnails != this.new.showThumbnails) return false
        val oldItem = this.old.items[oldItemPosition]
        val newItem = this.new.items[newItemPosition]

        return oldItem.landscapeId == newItem.landscapeId &&
                oldItem.category == newItem.category
    }
}

package grouplist

import commentlist.CommentsAdapterItem

/**
 * A piece of a grouped list: one row (an item) or a group of rows. Its rows are counted and read
 * in display order; [onChanged] is how it tells its owner (a group or the adapter) that its rows
 * changed.
 */
interface ItemGroup {
    var onChanged: (() -> Unit)?

    fun getItemCount(): Int

    fun getItem(position: Int): CommentsAdapterItem
}

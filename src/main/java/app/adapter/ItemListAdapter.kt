/*
 * Maps flat RecyclerView positions onto an ordered list of groups by walking the groups and
 * subtracting each one's row count, so lookups always follow the groups' current sizes. Each added
 * group gets an onChanged callback that redraws the whole list. Remove and clear take that
 * callback off again. A holder remembers the item bound to it, so that item can be unbound before
 * the holder is rebound or recycled.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import commentlist.CommentsAdapterItem
import grouplist.ItemGroup

/**
 * A RecyclerView adapter over a list of groups: its rows are the groups' rows in order, each row
 * making its own views (the row's layout is its view type). A change in any group redraws the list.
 */
open class ItemListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val groups = ArrayList<ItemGroup>()

    private class Holder(view: View) : RecyclerView.ViewHolder(view) {
        // The item last bound to this holder; it is null before the first bind and after
        // recycling.
        var item: CommentsAdapterItem? = null
    }

    private fun attach(group: ItemGroup) {
        group.onChanged = { notifyDataSetChanged() }
    }

    fun add(group: ItemGroup) {
        attach(group)
        groups.add(group)
        notifyDataSetChanged()
    }

    fun add(index: Int, group: ItemGroup) {
        attach(group)
        groups.add(index, group)
        notifyDataSetChanged()
    }

    fun remove(group: ItemGroup) {
        // A group that is not in the list is ignored, and its callback is left as it is.
        if (!groups.remove(group)) return
        group.onChanged = null
        notifyDataSetChanged()
    }

    fun clear() {
        groups.forEach { it.onChanged = null }
        groups.clear()
        notifyDataSetChanged()
    }

    fun getGroupCount(): Int = groups.size

    /** The top-level group that holds the row at [position]. */
    fun getGroupAtAdapterPosition(position: Int): ItemGroup {
        var rest = position
        for (group in groups) {
            val count = group.getItemCount()
            if (rest < count) return group
            rest -= count
        }
        throw IndexOutOfBoundsException("position $position of $itemCount")
    }

    fun getItem(position: Int): CommentsAdapterItem {
        // With groups of 2 and 3 rows, position 3 passes the first group (rest goes from 3 to 1)
        // and returns row 1 of the second group.
        var rest = position
        for (group in groups) {
            val count = group.getItemCount()
            if (rest < count) return group.getItem(rest)
            rest -= count
        }
        throw IndexOutOfBoundsException("position $position of $itemCount")
    }

    override fun getItemCount(): Int = groups.sumOf { it.getItemCount() }

    /**
     * The row's layout resource is also its view type, so onCreateViewHolder inflates viewType
     * directly.
     */
    override fun getItemViewType(position: Int): Int = getItem(position).layoutId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return Holder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        (holder as Holder).item?.unbind(holder)
        holder.item = item
        item.bindHolder(holder, position)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val h = holder as Holder
        h.item?.unbind(holder)
        h.item = null
    }
}

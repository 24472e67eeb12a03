package app.comment

import commentlist.CommentItem
import commentlist.CommentsAdapterItem
import grouplist.ItemGroup

/**
 * An expandable group of the comment list: its first row is its parent comment; when expanded,
 * the parent's replies follow, one level deeper. It is built from the parent comment's replies, a
 * reply that has replies of its own becoming a nested expanded group (as TreeItemNode builds a
 * tree). Positions count the parent row as 0, so a child's position is its index plus 1.
 */
class ListGroup(val parentItem: CommentItem) : ItemGroup {
    private val children = ArrayList<ItemGroup>()
    private var isExpanded = false
    override var onChanged: (() -> Unit)? = null

    init {
        for (reply in parentItem.comment.items) {
            val child = CommentItem(parentItem.comment, reply, parentItem.depth + 1, parentItem.listener, this)
            if (reply.items.isEmpty()) {
                children.add(attach(child))
            } else {
                val group = ListGroup(child)
                child.attachChildGroup(group)
                group.isExpanded = true
                children.add(attach(group))
            }
        }
    }

    private fun attach(group: ItemGroup): ItemGroup {
        group.onChanged = { notifyChanged() }
        if (group is CommentItem) group.parentGroup = this
        if (group is ListGroup) group.parentItem.parentGroup = this
        return group
    }

    private fun notifyChanged() {
        onChanged?.invoke()
    }

    fun setExpanded(value: Boolean) {
        if (isExpanded == value) return
        isExpanded = value
        notifyChanged()
    }

    fun getChildCount(): Int = children.size

    fun add(group: ItemGroup) {
        children.add(attach(group))
        notifyChanged()
    }

    fun add(index: Int, group: ItemGroup) {
        children.add(index, attach(group))
        notifyChanged()
    }

    fun remove(group: ItemGroup) {
        if (!children.remove(group)) return
        group.onChanged = null
        notifyChanged()
    }

    /** 0 for the parent row, else the child's index plus 1; -1 when it is no child of this group. */
    fun getPosition(group: ItemGroup): Int {
        if (group === parentItem) return 0
        val index = children.indexOf(group)
        return if (index == -1) -1 else index + 1
    }

    fun getGroupPosition(group: ItemGroup): Int = getPosition(group)

    override fun getItemCount(): Int {
        if (!isExpanded) return 1
        return 1 + children.sumOf { it.getItemCount() }
    }

    override fun getItem(position: Int): CommentsAdapterItem {
        if (position == 0) return parentItem
        var rest = position - 1
        for (child in children) {
            val count = child.getItemCount()
            if (rest < count) return child.getItem(rest)
            rest -= count
        }
        throw IndexOutOfBoundsException("position $position of ${getItemCount()}")
    }
}

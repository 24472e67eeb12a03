package treeview

import app.comment.ListGroup
import commentlist.CommentItem
import commentlist.CommentsAdapterItem
import grouplist.ItemGroup

/**
 * A node of the comment tree (app.comment.TreeItemNode builds one from a comment's replies): its
 * first row is its comment's row ([parentItem]); when expanded, its children's rows follow, each a
 * reply's row or the node of a reply that has replies of its own. Positions count the parent row as
 * 0, so a child's position is its index plus 1.
 */
open class TreeNode(val parentItem: CommentItem) : ItemGroup {
    private val children = ArrayList<ItemGroup>()
    override var onChanged: (() -> Unit)? = null

    var isExpanded = false
        @JvmName("expand") set(value) {
            if (field == value) return
            field = value
            notifyChanged()
        }

    /** Adds a child while the node is built (nothing shows it yet). */
    fun addChild(child: ItemGroup) {
        children.add(attach(child))
    }

    private fun attach(group: ItemGroup): ItemGroup {
        group.onChanged = { notifyChanged() }
        // the comment list's nodes are TreeItemNodes (its ListGroups)
        if (group is CommentItem) group.parentGroup = this as? ListGroup
        if (group is TreeNode) group.parentItem.parentGroup = this as? ListGroup
        return group
    }

    private fun notifyChanged() {
        onChanged?.invoke()
    }

    fun setExpanded(value: Boolean) {
        isExpanded = value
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

    /** 0 for the parent row, else the child's index plus 1; -1 when it is no child of this node. */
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

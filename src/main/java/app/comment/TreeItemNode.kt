/*
 * Builds a tree node for a CommentItem and adds one child for each entry t in item.source.items,
 * with depth one deeper and this node as parent. An entry with no items becomes a plain child. Any
 * other entry is wrapped in a new TreeItemNode, which the CommentItem references through node and
 * which starts expanded.
 */
package app.comment

import commentlist.CommentItem
import treeview.TreeNode

class TreeItemNode(item: CommentItem) : TreeNode(item) {

    init {
        val children = hashMapOf<String, CommentItem>()
        children[item.source.id] = item

        item.source.items.forEach { t ->
            if (t.items.isEmpty() == true) {
                val commentItem = CommentItem(
                    item.source, t,
                    item.depth + 1,
                    item.listener,
                    parent = this
                )
                addChild(commentItem)
            } else {
                val commentItem = CommentItem(
                    item.source, t,
                    item.depth + 1,
                    item.listener,
                    parent = this
                )
                val treeNode = TreeItemNode(commentItem)
                commentItem.node = treeNode
                addChild(treeNode)
                treeNode.isExpanded = true
            }
        }
    }
}

package commentlist

import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.comment.ListGroup
import app.comments.LogEntry
import i18n.Localizer
import treeview.TreeNode
import yo.app.R

/**
 * One comment's row: its author and text, indented by its depth, with a reply button, a menu
 * button and a spinner while its replies load. [parentGroup] is the tree node it is a reply in
 * (null for a top-level comment); [node] (its [childGroup]) the node it heads, when its replies
 * show under it. [source] is its comment.
 */
class CommentItem(
    val parentComment: LogEntry?,
    val comment: LogEntry,
    val depth: Int,
    val listener: CommentItemListener,
    parent: ListGroup? = null,
) : CommentsAdapterItem() {
    var parentGroup: ListGroup? = parent
    var node: TreeNode? = null
    val childGroup: TreeNode?
        get() = node
    val source: LogEntry
        get() = comment
    private var isLoading = false

    override val layoutId: Int = R.layout.comment_item

    override fun getKey(): String = comment.title

    fun attachChildGroup(group: TreeNode) {
        node = group
    }

    fun setLoading(value: Boolean) {
        isLoading = value
    }

    override fun bind(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        val indent = view.resources.getDimensionPixelSize(R.dimen.comment_indent)
        view.setPaddingRelative(indent * (depth - 1), view.paddingTop, view.paddingEnd, view.paddingBottom)
        view.findViewById<TextView>(R.id.comment_author).text = comment.author.name
        view.findViewById<TextView>(R.id.comment_text).text =
            Html.fromHtml(comment.message.toString(), Html.FROM_HTML_MODE_COMPACT)
        val reply = view.findViewById<TextView>(R.id.comment_reply)
        reply.text = Localizer.translate("Reply")
        reply.setOnClickListener { listener.onReply(holder.bindingAdapterPosition, comment) }
        view.findViewById<View>(R.id.comment_menu).setOnClickListener {
            listener.onShowMenu(it, holder.bindingAdapterPosition, comment)
        }
        view.findViewById<View>(R.id.comment_progress).visibility = if (isLoading) View.VISIBLE else View.GONE
        listener.onItemShown(position, this)
    }
}

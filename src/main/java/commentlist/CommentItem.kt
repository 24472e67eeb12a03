package commentlist

import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.comments.LogEntry
import app.comment.ListGroup
import i18n.Localizer
import yo.app.R

/**
 * One comment's row: its author and text, indented by its depth, with a reply button, a menu
 * button and a spinner while its replies load. [parentGroup] is the group it is a reply in (null
 * for a top-level comment); [childGroup] the group it heads, when its replies show under it.
 */
class CommentItem(
    val parent: LogEntry?,
    val comment: LogEntry,
    val depth: Int,
    val listener: CommentItemListener,
    var parentGroup: ListGroup? = null,
) : CommentsAdapterItem() {
    var childGroup: ListGroup? = null
        private set
    private var isLoading = false

    override val layoutId: Int = R.layout.comment_item

    override fun getKey(): String = comment.title

    fun attachChildGroup(group: ListGroup) {
        childGroup = group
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

package commentlist

import android.view.View
import app.comments.LogEntry

/**
 * What a comment row asks of its screen: a reply, its menu, its hidden replies, and that it shows.
 */
interface CommentItemListener {
    fun onReply(pos: Int, item: LogEntry)

    fun onShowMore(pos: Int, item: CommentItem)

    fun onShowMenu(view: View, pos: Int, item: LogEntry)

    fun onItemShown(pos: Int, item: CommentItem)
}

/*
 * Checks that CommentsAdapter turns a reply tree into rows in depth-first order. Each top-level
 * comment gets its own ListGroup, and expanding the group brings its replies into the adapter.
 * Removing a reply through its parent group drops only that reply's row.
 */
package app.comment

import android.view.View
import app.comments.LogEntry
import commentlist.CommentItem
import commentlist.CommentItemListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CommentsAdapterTest {
    /**
     * CommentItem takes a listener, and this test never fires any of its callbacks, so each one
     * does nothing.
     */
    private val listener = object : CommentItemListener {
        override fun onReply(pos: Int, item: LogEntry) {}
        override fun onShowMore(pos: Int, item: CommentItem) {}
        override fun onShowMenu(view: View, pos: Int, item: LogEntry) {}
        override fun onItemShown(pos: Int, item: CommentItem) {}
    }

    /**
     * Each nested call adds its replies as child items in argument order, so nested calls to this
     * function build the whole tree.
     */
    private fun entry(hex: String, vararg replies: LogEntry) = LogEntry().apply {
        title = hex
        replies.forEach { addItem(it) }
    }

    /**
     * Reads every row through getItem. The test expects each row's key to equal its entry's title.
     */
    private fun keys(adapter: CommentsAdapter) = (0 until adapter.itemCount).map { adapter.getItem(it).getKey() }

    @Test
    fun commentTreeShowsAsRowsInTreeOrder() {
        val adapter = CommentsAdapter()
        // As CommentsFragment.populateComments adds each top-level comment.
        for (e in listOf(entry("a", entry("a1", entry("a11")), entry("a2")), entry("b"))) {
            // Top-level rows start at depth 1, so a11, two replies down, is expected at depth 3.
            val item = CommentItem(null, e, 1, listener)
            val group = ListGroup(item)
            item.attachChildGroup(group)
            adapter.add(group)
            group.setExpanded(true)
        }
        // Depth-first order puts a first, then its reply a1, then a1's reply a11, then a's second
        // reply a2, and b last.
        assertEquals(listOf("a", "a1", "a11", "a2", "b"), keys(adapter))
        // Replies add rows but no groups, so there is one group for each of the two top-level
        // comments.
        assertEquals(2, adapter.getGroupCount())
        val a11 = adapter.getItem(2) as CommentItem
        assertEquals(3, a11.depth)
        val a2 = adapter.getItem(3) as CommentItem
        val parent = a2.parentGroup!!
        // A reply's position counts its group's first row as 0.
        assertEquals(2, parent.getPosition(a2))
        parent.remove(a2)
        assertEquals(listOf("a", "a1", "a11", "b"), keys(adapter))
        // After the removal, rows 0 and 2 (a and a11) still belong to the same group.
        assertEquals(adapter.getGroupAtAdapterPosition(0), adapter.getGroupAtAdapterPosition(2))
    }
}

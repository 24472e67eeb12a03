package app.comment2

import app.commenter.Comment
import app.commenter.CommentStateResponse
import app.commenter.Commenter
import app.comments.LogEntry
import app.util.Clock
import java.time.Instant

/** One comment of the tree as the repository and the download task hold it. */
typealias CommentNode = LogEntry

/**
 * Turns the server's flat comment list into a tree of LogEntry: title = commentHex, tag = parentHex,
 * message = html, author from the commenters map (keyed by commenterHex). A comment whose parent is
 * not in the list (or "root") starts a tree; the others hang under their parent, one level deeper,
 * in the order the server sent them.
 */
class CommentTreeBuilder {
    /** The signed-in commenter, when there is one. */
    var commenter: Commenter? = null

    fun buildRootItems(comments: List<Comment>, commenters: Map<String, Commenter>): MutableList<LogEntry> {
        return build(comments, commenters, 1)
    }

    /** Builds the tree under [parent] from a page requested for the parent's hex; its root is the parent itself. */
    fun buildSubTree(parent: LogEntry, comments: List<Comment>, commenters: Map<String, Commenter>): List<LogEntry> {
        return build(comments, commenters, parent.level)
    }

    fun buildComment(author: Commenter, response: CommentStateResponse): LogEntry {
        val entry = LogEntry()
        entry.title = response.commentHex
        entry.message = response.html
        entry.author = author
        entry.timestamp = Clock.now()
        return entry
    }

    private fun build(comments: List<Comment>, commenters: Map<String, Commenter>, rootLevel: Int): MutableList<LogEntry> {
        val byHex = LinkedHashMap<String, LogEntry>()
        for (comment in comments) {
            val entry = LogEntry()
            entry.title = comment.commentHex
            entry.tag = comment.parentHex
            entry.message = comment.html
            commenters[comment.commenterHex]?.let { entry.author = it }
            entry.timestamp = runCatching { Instant.parse(comment.creationDate).toEpochMilli() }.getOrDefault(0L)
            byHex[comment.commentHex] = entry
        }
        val roots = ArrayList<LogEntry>()
        for (entry in byHex.values) {
            val parent = if (entry.tag == "root") null else byHex[entry.tag]
            if (parent == null) roots.add(entry) else parent.addItem(entry)
        }
        roots.forEach { setLevel(it, rootLevel) }
        return roots
    }

    private fun setLevel(entry: LogEntry, level: Int) {
        entry.level = level
        entry.items.forEach { setLevel(it, level + 1) }
    }
}

package app.comments

import app.commenter.Commenter
import org.apache.commons.lang3.builder.HashCodeBuilder

class LogEntry {
    val hasRepeats: Boolean
        get() = repeatCount > 0

    var timestamp: Long = 0

    var repeatCount = 0

    var tag: String? = null

    var pinned = false

    var message: CharSequence = ""

    var author: Commenter = Commenter("Vasja Pupkin")

    var items: List<LogEntry> = emptyList()

    var title: String = ""

    /** The comment's id (its hex, the title). */
    val id: String
        get() = title

    var level: Int = 1

    /** The comment's replies (its items, as the comment list names them). */
    val replies: List<LogEntry>
        get() = items

    /** The hex of the comment this one replies to (its tag); null for a top-level comment ("root"). */
    val parentId: String?
        get() = tag?.takeIf { it != "root" }

    fun addItem(item: LogEntry) {
        // A mutable list is appended in place. Any other list, including the shared emptyList()
        // default, is copied instead of modified: two items become a new ArrayList with capacity
        // 3.
        if (items is MutableList<LogEntry>) {
            (items as MutableList<LogEntry>).add(item)
        } else {
            items = ArrayList<LogEntry>(items.size + 1).apply {
                addAll(items)
                add(item)
            }
        }
    }

    companion object {
    }

    /**
     * Only title, author and message feed the hash; timestamp, level, tag, pinned and items do not
     * change it.
     */
    override fun hashCode(): Int {
        return HashCodeBuilder()
            .append(title)
            .append(author)
            .append(message)
            .build()
    }

    override fun toString(): String {
        return "lvl=$level, msg=$message"
    }
}

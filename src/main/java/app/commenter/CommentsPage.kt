/*
 * Parses one page of a thread: the page number, the total count, a moderator flag, the comments in
 * array order, and the commenters they reference. Each Comment's commenterHex is a key into the
 * commenters map, so a caller looks up a comment's author there.
 */
package app.commenter

import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class CommentsPage {

    var page = 0
    var totalComments = 0
    var isModerator = false
    var commenters: Map<String, Commenter> = emptyMap()
    var comments: List<Comment> = emptyList()

    companion object Parser {
        fun parse(json: JsonObject): CommentsPage {
            return CommentsPage().apply {
                // Passing the field's own initial value makes false the fallback.
                this.isModerator = JsonUtils.getBoolean(json, "isModerator", this.isModerator)
                this.totalComments = JsonUtils.getInt(json, "totalComments", 0)
                this.page = JsonUtils.getInt(json, "page", 0)
                this.comments = mutableListOf<Comment>().apply {
                    JsonUtils.getArray(json, "comments")?.forEach { add(Comment.parse(it)) }
                }
                // commenters are keyed by their commenterHex
                this.commenters = mutableMapOf<String, Commenter>().apply {
                    JsonUtils.getObject(json, "commenters")?.let { commentersJson ->
                        for (key in commentersJson.keys) {
                            // Entries for which getObject yields null are left out of the map.
                            JsonUtils.getObject(commentersJson, key)?.let { commenterJson ->
                                put(key, Commenter.parse(commenterJson))
                            }
                        }
                    }
                }
            }
        }
    }
}

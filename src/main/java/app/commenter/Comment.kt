/*
 * Models one comment as it arrives in JSON. parse reads each field and replaces a missing string
 * with a fixed fallback, so no field is ever null. isRoot reports whether the comment sits at the
 * top level of its thread.
 */
package app.commenter

import kotlinx.serialization.json.JsonElement
import util.json.JsonUtils

/**
 * {
 * 	"parentHex" : "OC5SwQYwZJ7hPouCJikp",
 * 	"markdown" : "uyyjyjj",
 * 	"html" : "\u003cp\u003euyyjyjj\u003c/p\u003e\n",
 * 	"score" : 0,
 * 	"creationDate" : "2021-04-21T16:15:49.067Z",
 * 	"direction" : 0,
 * 	"deleted" : false,
 * 	"repliesCount" : 0,
 * 	"commentHex" : "EJARe1zaGSnLzsXubvEy",
 * 	"commenterHex" : "anonymous"
 * }
 */
class Comment {

    var commenterHex: String = ""
    var commentHex: String = ""
    /**
     * "root" marks a top-level comment, so a freshly constructed Comment starts as one.
     */
    var parentHex: String = "root"
    var markdown: String = ""
    var html: String = ""
    var score: Int = 0
    var creationDate: String = ""
    var direction: Int = 0
    var deleted: Boolean = false
    var repliesCount: Int = 0

    /**
     * True only when parentHex equals "root" exactly; because parse falls back to "root", a
     * comment with no parentHex in its JSON also counts as root.
     */
    val isRoot: Boolean
        get() = "root" == parentHex

    companion object Parser {
        fun parse(json: JsonElement): Comment {
            return Comment().apply {
                // Numeric and boolean fields take the fallback passed as the third argument (0 or
                // false) when JsonUtils cannot read them.
                this.repliesCount = JsonUtils.getInt(json, "repliesCount", 0)
                this.deleted = JsonUtils.getBoolean(json, "deleted", false)
                this.direction = JsonUtils.getInt(json, "direction", 0)
                this.creationDate = JsonUtils.getString(json, "creationDate") ?: ""
                this.score = JsonUtils.getInt(json, "score", 0)
                this.html = JsonUtils.getString(json, "html") ?: ""
                this.markdown = JsonUtils.getString(json, "markdown") ?: ""
                this.parentHex = JsonUtils.getString(json, "parentHex") ?: "root"
                this.commentHex = JsonUtils.getString(json, "commentHex") ?: ""
                this.commenterHex = JsonUtils.getString(json, "commenterHex") ?: ""
            }
        }
    }
}

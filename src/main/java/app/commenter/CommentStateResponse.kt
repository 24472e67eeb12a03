/*
 * Parses a response that reports a comment's state, rendered html and id along with a success
 * flag; missing strings become empty.
 */
package app.commenter

import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class CommentStateResponse {

    var isSuccess: Boolean = false
    /**
     * Alias of isSuccess, mirroring the same pair in BaseResponse even though this class does not
     * extend it.
     */
    val success: Boolean get() = isSuccess
    var state: String = ""
    var html: String = ""
    var commentHex: String = ""

    companion object Parser {
        fun parse(json: JsonObject): CommentStateResponse {
            return CommentStateResponse().apply {
                this.state = JsonUtils.getString(json, "state") ?: ""
                this.isSuccess = JsonUtils.getBoolean(json, "success", false)
                this.html = JsonUtils.getString(json, "html") ?: ""
                this.commentHex = JsonUtils.getString(json, "commentHex") ?: ""
            }
        }
    }
}

/*
 * Serializes a commenter's token, together with a commenter id and a comment id, into the JSON
 * body of a request that acts on one comment.
 */
package app.commenter

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class CommentActionRequest {

    var commenterToken: String = ""
    var commenterHex: String = ""
    var commentHex: String = ""

    fun toJson(): JsonObject {
        // LinkedHashMap keeps the keys in the order they are put.
        return JsonObject(LinkedHashMap<String, JsonElement>().apply {
            JsonUtils.putString(this, "commentHex", commentHex)
            JsonUtils.putString(this, "commenterHex", commenterHex)
            JsonUtils.putString(this, "commenterToken", commenterToken)
            JsonUtils.putString(this, "commentHex", commentHex)
        })
    }
}

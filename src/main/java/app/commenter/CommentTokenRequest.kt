/*
 * Builds a JSON body that pairs a comment id with the commenter's token, with keys kept in
 * insertion order: commentHex, then commenterToken.
 */
package app.commenter

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class CommentTokenRequest {

    var commentHex: String = ""
    var commenterToken: String = ""

    fun toJson(): JsonObject {
        return JsonObject(LinkedHashMap<String, JsonElement>().apply {
            JsonUtils.putString(this, "commentHex", commentHex)
            JsonUtils.putString(this, "commenterToken", commenterToken)
        })
    }
}

/*
 * Wraps a single comment id as the JSON object {"commentHex": value}, for requests that need only
 * that key.
 */
package app.commenter

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class CommentHexRequest {

    var commentHex: String = ""

    fun toJson(): JsonObject {
        return JsonObject(mapOf("commentHex" to JsonPrimitive(commentHex)))
    }
}

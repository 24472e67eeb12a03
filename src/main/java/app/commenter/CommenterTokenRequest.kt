/*
 * Builds a JSON body holding only the commenter token: the same single key that CommenterTokenInfo
 * produces, but taken from a mutable field.
 */
package app.commenter

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class CommenterTokenRequest {

    var commenterToken: String = ""

    fun toJson(): JsonObject {
        return JsonObject(LinkedHashMap<String, JsonElement>().apply {
            JsonUtils.putString(this, "commenterToken", commenterToken)
        })
    }
}

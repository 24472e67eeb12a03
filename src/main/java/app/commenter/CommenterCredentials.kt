/*
 * Holds a commenter's hex and token, both empty by default, and writes them into a JSON object
 * that keeps commenterHex before commenterToken.
 */
package app.commenter

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class CommenterCredentials {
    var commenterHex: String = ""
    var commenterToken: String = ""

    fun toJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.put(map, "commenterHex", commenterHex)
        JsonUtils.put(map, "commenterToken", commenterToken)
        return JsonObject(map)
    }
}

/*
 * Abstract base for requests scoped to one page. It writes commenterToken, domain and path in that
 * order, and subclasses extend toJson to add their own keys.
 */
package app.commenter

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

abstract class PageRequest {
    var commenterToken: String = ""
    val domain: String = "comments.example"
    var path: String = ""

    open fun toJson(): JsonObject {
        return JsonObject(LinkedHashMap<String, JsonElement>().apply {
            JsonUtils.putString(this, "commenterToken", commenterToken)
            JsonUtils.putString(this, "domain", domain)
            JsonUtils.putString(this, "path", path)
        })
    }
}

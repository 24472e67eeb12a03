/*
 * Base request body carrying an optional commenter token and domain. toJson builds an ordered map
 * and lets addFields, which subclasses override, fill it.
 */
package app.commenter

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

open class DomainRequest(
    private val commenterToken: String?,
    private val domain: String? = "comments.example"
) {
    fun toJson(): JsonObject {
        return JsonObject(LinkedHashMap<String, JsonElement>().apply {
            addFields(this)
        })
    }

    open fun addFields(json: MutableMap<String, JsonElement>) {
        // A null token or domain is left out of the body entirely.
        commenterToken?.let { JsonUtils.putString(json, "commenterToken", it) }
        domain?.let { JsonUtils.putString(json, "domain", it) }
    }
}

/*
 * Wraps a commenter token and renders it as {"commenterToken": token}; because this is a data
 * class, equality compares the token.
 */
package app.commenter

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class CommenterTokenInfo(private val token: String) {

    fun toJson(): JsonObject {
        return JsonObject(mapOf("commenterToken" to JsonPrimitive(token)))
    }
}

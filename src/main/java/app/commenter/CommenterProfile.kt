/*
 * Holds a commenter's token and display name, both empty by default, and serializes them as two
 * JSON string fields.
 */
package app.commenter

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject

class CommenterProfile {
    var commenterToken: String = ""
    var name: String = ""

    fun toJson(): JsonObject = JsonObject(

        mapOf(
            "commenterToken" to JsonPrimitive(commenterToken),
            "name" to JsonPrimitive(name)
        )
    )
}

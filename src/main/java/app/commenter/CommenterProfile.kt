package app.commenter

import json.JsonCodec
import kotlinx.serialization.json.JsonObject

class CommenterProfile {
    var commenterToken: String = ""
    var name: String = ""

    /**
     * Both fields are always emitted, even when empty, as primitive string values.
     */
    fun toJson(): JsonObject = JsonObject(

        mapOf(
            "commenterToken" to JsonCodec.primitive(commenterToken),
            "name" to JsonCodec.primitive(name)
        )
    )
}

/*
 * Represents a commenter (name, id and moderator flag) that parse reads from a JSON object and
 * toJson writes back as a JSON string. parse takes the inner object, not the wrapping "commenter"
 * key shown in the example.
 */
package app.commenter

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

/**
 * {
 * 	"commenter" : {
 * 		"commenterHex" : "pDFwgjin6FKgn4A9KCbz",
 * 		"isModerator" : true
 * 	}
 * }
 */
class Commenter {
    var name: String = ""
    var commenterHex: String = ""
    var isModerator: Boolean = false

    constructor()

    /**
     * Convenience constructor that sets only the name; the id stays empty and isModerator stays
     * false.
     */
    constructor(name: String) : this() {
        this.name = name
    }

    /**
     * Returns a string rather than a JsonObject, unlike the request classes, by handing the built
     * object to JsonUtils.stringify.
     */
    fun toJson(): String {
        return JsonObject(LinkedHashMap<String, JsonElement>().apply {
            JsonUtils.putString(this, "name", name)
            JsonUtils.putString(this, "commenterHex", commenterHex)
            JsonUtils.putBoolean(this, "isModerator", isModerator, false)
        }).let(JsonUtils::stringify)
    }

    companion object Parser {
        /**
         * parse commenter from JSON; example:
         *
         * "commenter": {
         * "commenterHex": "pDFwgjin6FKgn4A9KCbz",
         * "isModerator": true
         * }
         */
        fun parse(json: JsonElement): Commenter {
            return Commenter().apply {
                this.name = JsonUtils.getString(json, "name") ?: ""
                this.commenterHex = JsonUtils.getString(json, "commenterHex") ?: ""
                this.isModerator = JsonUtils.getBoolean(json, "isModerator", false)
            }
        }
    }
}

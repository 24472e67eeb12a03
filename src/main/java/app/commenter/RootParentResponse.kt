/*
 * Parses the id and position of a comment's root parent, along with a success flag.
 */
package app.commenter

import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class RootParentResponse {

    var success: Boolean = false
    var rootParentHex: String = ""
    /**
     * -1 is both the initial value and the parse fallback, so a missing position reads as -1.
     */
    var rootParentPosition: Int = -1

    companion object Parser {
        fun parse(json: JsonObject): RootParentResponse {
            return RootParentResponse().apply {
                this.rootParentHex = JsonUtils.getString(json, "rootParentHex") ?: ""
                this.rootParentPosition = JsonUtils.getInt(json, "rootParentPosition", -1)
                this.success = JsonUtils.getBoolean(json, "success", false)
            }
        }
    }
}

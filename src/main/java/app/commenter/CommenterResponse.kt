/*
 * Parses a response holding a success flag and an optional commenter, which is left null when the
 * "commenter" key is missing.
 */
package app.commenter

import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class CommenterResponse {
    var commenter: Commenter? = null
    /**
     * Unlike the other responses, success defaults to true, both here and when the JSON lacks the
     * key.
     */
    var isSuccess: Boolean = true

    companion object Parser {
        fun parse(json: JsonObject): CommenterResponse {
            return CommenterResponse().apply {
                JsonUtils.getElement(json, "commenter")?.let {
                    this.commenter = Commenter.parse(it)
                }
                this.isSuccess = JsonUtils.getBoolean(json, "success", true)
            }
        }
    }
}

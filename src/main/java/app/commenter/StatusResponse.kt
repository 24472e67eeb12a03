/*
 * Parses a success flag and a message, with the message empty rather than null when missing; it
 * has the same shape as MessageResponse.
 */
package app.commenter

import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class StatusResponse {

    var isSuccess: Boolean = false
    var message: String = ""

    companion object Parser {
        fun parse(json: JsonObject): StatusResponse {
            return StatusResponse().apply {
                this.isSuccess = JsonUtils.getBoolean(json, "success", false)
                this.message = JsonUtils.getString(json, "message") ?: ""
            }
        }
    }
}

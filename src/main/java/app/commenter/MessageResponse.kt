/*
 * Parses a success flag and a message; unlike in BaseResponse, the message here is non-null and
 * becomes empty when absent.
 */
package app.commenter

import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class MessageResponse {

    var message: String = ""
    var isSuccess: Boolean = false

    companion object Parser {
        fun parse(json: JsonObject): MessageResponse {
            return MessageResponse().apply {
                this.isSuccess = JsonUtils.getBoolean(json, "success", false)
                this.message = JsonUtils.getString(json, "message") ?: ""
            }
        }
    }
}

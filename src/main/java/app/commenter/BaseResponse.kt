/*
 * Holds the message and success flag shared by the responses that extend it, and parses both from
 * a JSON object.
 */
package app.commenter

import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

open class BaseResponse {

    var message: String? = null
    var isSuccess: Boolean = false
    /**
     * Read-only alias of isSuccess, so both names report the same value.
     */
    val success: Boolean get() = isSuccess

    companion object Parser {
        fun parse(json: JsonObject): BaseResponse {
            return BaseResponse().apply {
                this.message = JsonUtils.getString(json, "message")
                this.isSuccess = JsonUtils.getBoolean(json, "success", false)
            }
        }
    }
}

/*
 * Parses a commenter token and a success flag; the token stays null when JsonUtils.getString finds
 * none, and success falls back to false.
 */
package app.commenter

import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class TokenResponse2 {

    var commenterToken: String? = null
    var success :Boolean = false

    companion object Parser {
        fun parse(json: JsonObject): TokenResponse2 {
            return TokenResponse2().apply {
                this.commenterToken = JsonUtils.getString(json, "commenterToken")
                this.success = JsonUtils.getBoolean(json, "success" ,false)
            }
        }
    }
}

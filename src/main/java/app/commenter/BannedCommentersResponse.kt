/*
 * Parses a JSON object into a response that carries BaseResponse's success flag plus a list of
 * banned commenters.
 */
package app.commenter

import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class BannedCommentersResponse : BaseResponse() {

    var bannedCommenters: List<Commenter> = emptyList()

    companion object Parser {
        fun parse(json: JsonObject): BannedCommentersResponse {
            return BannedCommentersResponse().apply {
                this.isSuccess = JsonUtils.getBoolean(json, "success", false)
                this.bannedCommenters = mutableListOf<Commenter>().apply {
                    // A missing bannedCommenters array gives an empty list; otherwise each element
                    // goes through Commenter.parse in array order.
                    JsonUtils.getArray(json, "bannedCommenters")?.forEach { add(Commenter.parse(it)) }
                }
            }
        }
    }
}

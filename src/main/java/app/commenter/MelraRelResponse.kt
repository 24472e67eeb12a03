/*
 * Parses a response with BaseResponse's success flag and a melraRel list, turning each array
 * element into a Commenter; a missing array gives an empty list.
 */
package app.commenter

import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class MelraRelResponse : BaseResponse() {

    var melraRel: List<Commenter> = emptyList()

    companion object Parser {
        fun parse(json: JsonObject): MelraRelResponse {
            return MelraRelResponse().apply {
                this.isSuccess = JsonUtils.getBoolean(json, "success", false)
                this.melraRel = mutableListOf<Commenter>().apply {
                    JsonUtils.getArray(json, "melraRel")?.forEach { add(Commenter.parse(it)) }
                }
            }
        }
    }
}

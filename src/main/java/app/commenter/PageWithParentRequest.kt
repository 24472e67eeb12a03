/*
 * Adds parentHex, "root" by default, after the three keys that PageRequest writes.
 */
package app.commenter

import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class PageWithParentRequest : PageRequest() {

    var parentHex: String = "root"

    override fun toJson(): JsonObject {
        // toMutableMap copies the parent's entries in order, so parentHex lands last.
        return JsonObject(super.toJson().toMutableMap().apply {
            JsonUtils.putString(this, "parentHex", parentHex)
        })
    }
}

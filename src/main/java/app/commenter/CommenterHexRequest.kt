/*
 * Adds a commenterHex to the token and domain fields that DomainRequest writes.
 */
package app.commenter

import kotlinx.serialization.json.JsonElement
import util.json.JsonUtils

class CommenterHexRequest(commenterToken: String?, private val commenterHex: String) :
    DomainRequest(commenterToken) {

    override fun addFields(json: MutableMap<String, JsonElement>) {
        // Calling super first puts commenterToken and domain ahead of commenterHex.
        super.addFields(json)
        JsonUtils.putString(json, "commenterHex", commenterHex)
    }

}

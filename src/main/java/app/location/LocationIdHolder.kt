/*
 * Holds a location id whose setter checks that it runs on the controller thread, with readFromJson
 * and writeToMap reading and saving the id under the "locationId" key.
 */
package app.location

import app.util.Clock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

class LocationIdHolder {
    var locationId: String? = null
        set(value) {
            field = value
            notifyUpdate()
        }
    private var inBatch = false

    private fun notifyUpdate() {
        // During readFromJson the setter skips the thread check, which was already done once
        // before the batch.
        if (inBatch) return
        Clock.threadController().assertThread()
    }

    fun readFromJson(json: JsonObject?): Boolean {
        // Returns false for a null object without touching the id; a missing key sets the id to
        // whatever JsonUtils.getString returns for it.
        if (json == null) return false
        notifyUpdate()
        inBatch = true
        locationId = JsonUtils.getString(json, "locationId")
        inBatch = false
        return true
    }

    fun writeToMap(map: MutableMap<String, JsonElement>) {
        notifyUpdate()
        JsonUtils.putString(map, "locationId", locationId)
    }
}

package yo.lib.mp.model.landscape.showcase

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

/**
 * What the app keeps of a showcase group on the device (landscape_group.local_json): when it was
 * first seen, whether it is new and whether the user was told.
 */
class LocalGroupModel {
    var timestamp: Long = 0
    var isNew = false
    var isNotified = false

    fun toJson(): JsonElement {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putLong(map, "timestamp", timestamp)
        JsonUtils.putBoolean(map, "isNew", isNew)
        JsonUtils.putBoolean(map, "isNotified", isNotified)
        return JsonObject(map)
    }

    companion object {
        fun fromJson(json: JsonElement): LocalGroupModel {
            val model = LocalGroupModel()
            model.timestamp = JsonUtils.getLong(json, "timestamp", 0)
            model.isNew = JsonUtils.getBoolean(json, "isNew", false)
            model.isNotified = JsonUtils.getBoolean(json, "isNotified", false)
            return model
        }
    }
}

/*
 * Holds the two fields the landscape server reports for a landscape and turns them to and from
 * JSON. fromServerJson reads isPremium and likesCount with defaults false and 0, so a missing key
 * gives a plain, unliked entry; toJsonString writes the same two keys, so its text reads back
 * through fromJsonStringOrNull.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

/**
 * What the landscape server tells about a landscape; stored with the info as JSON.
 */
class ServerLandscapeInfo {
    var isPremium = false
    var likesCount = 0

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtils.putBoolean(map, "isPremium", isPremium)
        JsonUtils.putInt(map, "likesCount", likesCount)
    }

    fun toJsonString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        return JsonUtils.toJsonString(JsonObject(map))
    }

    override fun toString(): String = toJsonString()

    companion object {
        @JvmStatic
        fun fromServerJson(json: JsonElement): ServerLandscapeInfo {
            val result = ServerLandscapeInfo()
            result.isPremium = JsonUtils.getBoolean(json, "isPremium", false)
            result.likesCount = JsonUtils.getInt(json, "likesCount", 0)
            return result
        }

        @JvmStatic
        fun fromJsonStringOrNull(s: String?): ServerLandscapeInfo? {
            // When parseObject gives no object, the result is null rather than an info with
            // default values.
            val json = JsonUtils.parseObject(s) ?: return null
            return fromServerJson(json)
        }
    }
}

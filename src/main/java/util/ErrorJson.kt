package util

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.core.RsError
import util.json.JsonUtils

/**
 * An [RsError] stored in JSON as {"id", "message", "details"}, the form the weather cache writes
 * into its record files and MomentWeather reads back.
 */
object ErrorJson {
    @JvmStatic
    fun read(json: JsonObject): RsError {
        val id = JsonUtils.getString(json, "id", "error")
        return RsError(id, JsonUtils.findString(json, "message"), JsonUtils.findString(json, "details"))
    }

    @JvmStatic
    fun write(error: RsError, json: MutableMap<String, JsonElement>) {
        JsonUtils.putString(json, "id", error.id)
        JsonUtils.putString(json, "message", error.message)
        JsonUtils.putString(json, "details", error.details)
    }
}

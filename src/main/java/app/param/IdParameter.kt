package app.param

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

/**
 * An id written as a one-entry JSON object, {key: id}, as the provider and station of a weather
 * report are kept ("provider": {"id": ...}).
 */
class IdParameter(private val id: String?, private val key: String) {
    fun writeJson(): JsonObject {
        val map = LinkedHashMap<String, JsonElement>()
        JsonUtils.putString(map, key, id)
        return JsonObject(map)
    }
}

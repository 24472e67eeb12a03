/*
 * Holds one widget's id, provider id and location, plus display settings, and converts them to and
 * from JSON maps. fromJson fills missing fields with defaults, and writeToMap refuses an empty
 * location. clone copies every field, including scale.
 */
package yo.widget

import kotlinx.serialization.json.JsonObject
import app.location.CityIdResolver
import util.json.JsonUtils

class WidgetInfo(var widgetId: Int, var providerId: Int, var locationId: String) : Cloneable {
    var scale = 0f
    var showControls = true

    /**
     * The id is written as a string, and scale is not written. An id that normalizes to an empty
     * string is rejected before anything is written.
     */
    fun writeToMap(parent: MutableMap<String, kotlinx.serialization.json.JsonElement>) {
        if ("" == CityIdResolver.normalizeId(locationId)) {
            throw IllegalArgumentException("locationId is an empty string")
        }
        JsonUtils.putString(parent, "id", "" + widgetId)
        JsonUtils.putInt(parent, "providerId", providerId)
        JsonUtils.putString(parent, "locationId", locationId)
        JsonUtils.putBoolean(parent, "showControls", showControls)
    }

    public override fun clone(): Any {
        val info = WidgetInfo(widgetId, providerId, locationId)
        info.scale = scale
        info.showControls = showControls
        return info
    }

    override fun toString(): String {
        return "id=" + widgetId + ", providerId=" + providerId + ", locationId=" + locationId
    }

    companion object {
        fun fromJson(parent: JsonObject?): WidgetInfo {
            // Missing fields fall back to -1 for the ids and "#home" for the location.
            val id: Int = JsonUtils.getInt(parent, "id", -1)
            val providerId: Int = JsonUtils.getInt(parent, "providerId", -1)
            val locationId = checkNotNull(JsonUtils.getString(parent, "locationId", "#home"))
            // showControls defaults to false only when providerId is 3.
            val showControls: Boolean = JsonUtils.getBoolean(parent, "showControls", 3 != providerId)
            val result = WidgetInfo(id, providerId, locationId)
            // With no JSON at all, showControls keeps its field default of true instead of the
            // provider-based default.
            if (parent == null) {
                return result
            }
            result.showControls = showControls
            return result
        }
    }
}

package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

/**
 * The geo location monitor picked in the debug menu ("pure_android", "google_fused" or
 * "huawei_fused"); null means the monitor's default.
 */
object GeoLocationOptions : OptionsNode("geoLocation") {
    var monitorType: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(json: JsonObject?) {
        monitorType = JsonUtils.getString(json, "monitorType")
    }

    override fun doWriteJson(json: MutableMap<String, JsonElement>) {
        JsonUtils.setString(json, "monitorType", monitorType)
    }
}

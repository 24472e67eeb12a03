package yo.lib.mp.model.landscape.ui

import kotlinx.serialization.json.JsonElement
import util.json.JsonUtils

/** A check box of a landscape's properties UI. */
class LandscapeCheckBox {
    var id: String = ""
    var label: String = ""
    var default = false
    /** Shown only in developer builds. */
    var development = false
    var repo: BooleanRepo? = null

    fun readJson(json: JsonElement) {
        id = checkNotNull(JsonUtils.getString(json, "id")) { "id missing" }
        label = JsonUtils.getString(json, "label") ?: id
        default = JsonUtils.getBoolean(json, "default", false)
        development = JsonUtils.getBoolean(json, "development", false)
    }
}

package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils
import yo.core.options.OptionsNode

/**
 * The egg hunt's state, as the JSON text its model writes.
 */
object EggHuntOptions : OptionsNode("eggHunt") {
    var jsonString: String? = null
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    /**
     * Whether the saved state tells that the welcome was seen (EggHuntModel's `welcomeSeen`).
     */
    fun isWelcomeSeen(): Boolean = jsonString?.let { JsonUtils.getBoolean(JsonUtils.parse(it), "welcomeSeen", false) } ?: false

    override fun doReadJson(json: JsonObject?) {
        jsonString = JsonUtils.getString(json, "state")
    }

    override fun doWriteJson(json: MutableMap<String, JsonElement>) {
        JsonUtils.setString(json, "state", jsonString)
    }
}

/*
 * Stores the volume in the sound options node, reading and writing it under the key volume.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils
import yo.core.options.OptionsNode

/**
 * The sound volume, 0 (off) to 1.
 */
object SoundOptions : OptionsNode("sound") {
    var volume = 1f
        set(value) {
            invalidateOnChange(field, value)
            field = value
        }

    override fun doReadJson(json: JsonObject?) {
        // A missing key gives 1, full volume, as on a fresh start.
        volume = JsonUtils.getFloat(json, "volume", 1f)
    }

    override fun doWriteJson(json: MutableMap<String, JsonElement>) {
        JsonUtils.setFloat(json, "volume", volume)
    }
}

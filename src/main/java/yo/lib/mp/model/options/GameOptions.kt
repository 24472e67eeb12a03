/*
 * Holds the games' options in the node game, whose only child is football with its high score and
 * whether its prize was granted.
 */
package yo.lib.mp.model.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils
import yo.core.options.OptionsNode

/**
 * The landscape games' records.
 */
object GameOptions : OptionsNode("game") {
    init {
        addChild(Football)
    }

    object Football : OptionsNode("football") {
        var highScore = 0L
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        var isPrizeGranted = false
            set(value) {
                invalidateOnChange(field, value)
                field = value
            }

        override fun doReadJson(json: JsonObject?) {
            highScore = JsonUtils.getLong(json, "highScore", 0L)
            isPrizeGranted = JsonUtils.getBoolean(json, "prizeGranted", false)
        }

        override fun doWriteJson(json: MutableMap<String, JsonElement>) {
            JsonUtils.setLong(json, "highScore", highScore)
            // prizeGranted goes through setBooleanWithDefault with false, the same default
            // doReadJson uses when the key is missing.
            JsonUtils.setBooleanWithDefault(json, "prizeGranted", isPrizeGranted, false)
        }
    }
}

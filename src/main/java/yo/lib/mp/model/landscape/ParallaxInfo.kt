package yo.lib.mp.model.landscape

import app.geometry.Vec2
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import util.json.JsonUtils

/**
 * Parallax settings read from a landscape's JSON; fields are set only through readJson(), which
 * starts from defaults for anything absent.
 */
class ParallaxInfo {
    /**
     * Null means no radiusFactor was given, or it was given as a non-numeric value.
     */
    var radiusFactor: Vec2? = null
        private set
    var speedRps = 0f
        private set
    var focus = FOCUS
        private set
    var quality = QUALITY
        private set

    /**
     * Reads every field again from json, so a call fully replaces earlier values instead of
     * merging with them.
     */
    fun readJson(json: JsonElement) {
        quality = JsonUtils.getInt(json, "quality", QUALITY)
        focus = JsonUtils.getFloat(json, "focus", FOCUS)
        var element = JsonUtils.findElement(json, "radiusFactor")
        // Cleared first so a later read without radiusFactor does not keep the previous value.
        radiusFactor = null
        // radiusFactor is either an {x, y} object or a single number used for both axes
        if (element is JsonObject) {
            var x = JsonUtils.getFloatOrNaN(element, "x")
            // An object form must supply both x and y; a missing or non-numeric one throws rather
            // than falling back to a default.
            if (x.isNaN()) throw NumberFormatException("x is unexpected, json..." + JsonUtils.stringify(json))
            var y = JsonUtils.getFloatOrNaN(element, "y")
            if (y.isNaN()) throw NumberFormatException("y is unexpected, json..." + JsonUtils.stringify(json))
            radiusFactor = Vec2(x, y)
        } else {
            // Scalar form: 1.5 gives Vec2(1.5, 1.5). NaN as default means a missing key leaves
            // radiusFactor null.
            var v = JsonUtils.getFloat(json, "radiusFactor", Float.NaN)
            if (!v.isNaN()) {
                radiusFactor = Vec2(v, v)
            }
        }
        speedRps = JsonUtils.getFloat(json, "speedRps", SPEED_RPS)
    }

    companion object {
        @JvmField
        var SPEED_RPS = 0.25f
        private const val FOCUS = 0f
        private const val QUALITY = 1
    }
}

/*
 * Holds a weather report's ultraviolet index beside BaseParameter's own fields, with -1 meaning
 * absent throughout: reset sets -1, toMap omits "value" for it, and fromJson passes -1 as getInt's
 * default.
 */
package app.param

import kotlinx.serialization.json.JsonObject
import parameter.BaseParameter
import util.json.JsonUtils

/**
 * The ultraviolet index of a weather report, a whole number under "value", -1 when absent.
 */
class UvParameter : BaseParameter() {
    @JvmField
    var value: Int = -1

    override fun reset() {
        super.reset()
        value = -1
    }

    override fun toMap(m: MutableMap<String, Any?>) {
        super.toMap(m)
        // Leaving -1 out means a reset index is read back as -1.
        if (value != -1) JsonUtils.putInt(m, "value", value)
    }

    override fun fromJson(json: JsonObject?) {
        super.fromJson(json)
        value = JsonUtils.getInt(json, "value", -1)
    }

    fun copyFrom(p: UvParameter) {
        super.copyFrom(p)
        value = p.value
    }

    override fun toString(): String = super.toString() + value
}

package app.param

import parameter.BaseParameter
import time.TimeUtils
import util.json.JsonUtils

/**
 * A weather time (the update time of a report): GMT milliseconds, 0 when absent, kept in JSON as
 * an ISO text under "value".
 */
class TimeParameter : BaseParameter() {
    @JvmField
    var value: Long = 0L

    val millis: Long
        get() = value

    override fun reset() {
        super.reset()
        value = 0L
    }

    override fun toMap(m: MutableMap<String, Any?>) {
        super.toMap(m)
        if (!TimeUtils.isUnset(value)) JsonUtils.putString(m, "value", TimeUtils.formatTimestamp(value))
    }

    override fun fromJson(json: kotlinx.serialization.json.JsonObject?) {
        super.fromJson(json)
        value = TimeUtils.parseTime(JsonUtils.findString(json, "value"))
    }

    fun copyFrom(p: TimeParameter) {
        super.copyFrom(p)
        value = p.value
    }

    override fun toString(): String = super.toString() + TimeUtils.formatTimestamp(value)
}

package yo.lib.mp.model

import kotlinx.serialization.json.JsonElement
import time.TimeUtils
import util.json.JsonUtils

/**
 * A discount granted on this device (percent and the year SKU it sells at) until its expiry; kept
 * in the license options beside the trial start.
 */
class LocalDiscount {
    var valuePercent = 0
    var yearDiscountId: String? = null
    var expireGmt: Long = 0

    val isActive: Boolean
        get() = valuePercent > 0 && !TimeUtils.isUnset(expireGmt) && TimeUtils.now() < expireGmt

    fun readJson(json: JsonElement?) {
        val obj = JsonUtils.getJsonObject(json, "localDiscount")
        valuePercent = JsonUtils.getInt(obj, "valuePercent", 0)
        yearDiscountId = JsonUtils.getStringOrNull(obj, "yearDiscountId")
        expireGmt = TimeUtils.parseTime(JsonUtils.getStringOrNull(obj, "expireGmt"))
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        if (valuePercent == 0) return
        val obj = LinkedHashMap<String, JsonElement>()
        JsonUtils.putInt(obj, "valuePercent", valuePercent)
        JsonUtils.putString(obj, "yearDiscountId", yearDiscountId)
        JsonUtils.putString(obj, "expireGmt", TimeUtils.formatTimestamp(expireGmt))
        JsonUtils.putObject(map, "localDiscount", obj)
    }
}

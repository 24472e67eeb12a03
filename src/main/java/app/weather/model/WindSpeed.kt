/*
 * A wind-speed value that adds a calm flag to the inherited value; input marked calm forces the
 * value to 0.
 */
package app.weather.model

import kotlinx.serialization.json.JsonObject
import parameter.Interpolator2
import util.json.JsonUtils

class WindSpeed : Interpolator2() {
    var isCalm: Boolean = false

    init {
        status = "notProvided"
    }

    override fun reset() {
        super.reset()
        isCalm = false
    }

    override fun toMap(map: MutableMap<String, Any?>) {
        super.toMap(map)
        JsonUtils.putBoolean(map, "calm", isCalm, false)
    }

    override fun fromJson(jo: JsonObject?) {
        super.fromJson(jo)
        // The flag is cleared first so a stale true never survives. A calm entry then overrides
        // whatever value the base parse read, so {"calm": true} yields a value of 0.
        isCalm = false
        if (jo != null) {
            val calm = JsonUtils.getBoolean(jo, "calm", false)
            if (calm) {
                isCalm = true
                setValue(0f)
            }
        }
    }

    fun copyFrom(p: WindSpeed) {
        super.copyFrom(p)
        this.isCalm = p.isCalm
    }
}

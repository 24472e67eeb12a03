/*
 * Groups wind speed, gust speed and direction under one parameter whose status is "notProvided"
 * until set. Reset, serialization and copying are passed down to each part. Serialization always
 * writes speed and direction, but writes gusts only when they are provided. Parsing reads each
 * part from its own nested object and accepts gusts either as a bare speed number or as a full
 * value object.
 */
package app.weather.model

import format.NumberFormatter
import kotlinx.serialization.json.JsonObject
import parameter.BaseParameter
import util.json.JsonUtils

/**
 * Information related to the wind
 */
class WindInfo : BaseParameter() {
    var speed: WindSpeed = WindSpeed()

    var gusts: WindSpeed = WindSpeed()

    var direction: WindDirection = WindDirection()

    init {
        status = "notProvided"
    }

    override fun reset() {
        super.reset()
        this.speed.reset()
        this.gusts.reset()
        this.direction.reset()
    }

    override fun toMap(map: MutableMap<String, Any?>) {
        super.toMap(map)
        JsonUtils.put(map, "speed", speed.toJson())
        JsonUtils.put(map, "direction", direction.toJson())
        if (gusts.isProvided()) {
            JsonUtils.put(map, "gusts", gusts.toJson())
        }
    }

    override fun fromJson(jo: JsonObject?) {
        super.fromJson(jo)
        // With no object, the three parts keep their current values; only the base parse runs.
        if (jo == null) return

        speed.fromJson(JsonUtils.getJsonObject(jo, "speed"))

        // gusts may carry a plain "speed" number or a full value object. Handle both cases.
        gusts.reset()
        val obj: JsonObject? = JsonUtils.getJsonObject(jo, "gusts")
        if (obj != null) {
            val v = JsonUtils.getFloat(obj, "speed")
            // A numeric speed wins over the full object, so {"gusts": {"speed": 15}} sets the
            // value to 15 and clears the status instead of parsing the object as a value.
            if (!java.lang.Float.isNaN(v)) {
                gusts.setValue(v)
                gusts.status = null
            } else {
                gusts.fromJson(obj)
            }
        }

        direction.fromJson(JsonUtils.getJsonObject(jo, "direction"))
    }

    /**
     * Both thresholds read only the speed value. A NaN speed is neither low nor strong because
     * each comparison is false, and a speed of 8 is also neither.
     */
    fun isLowWind(): Boolean = speed.getValue() <= 6

    fun isStrongWind(): Boolean = speed.getValue() >= 12

    fun copyFrom(w: WindInfo) {
        super.copyFrom(w)
        this.speed.copyFrom(w.speed)
        // Gusts take only the value via setValue, unlike speed and direction, which also copy
        // their calm or variable flag.
        this.gusts.setValue(w.gusts)
        this.direction.copyFrom(w.direction)
    }

    override fun toString(): String {
        val sb = StringBuilder()
        if (this.speed.isProvided()) {
            sb.append("speed  ").append(NumberFormatter.format(speed.getValue())).append("\n")
        }
        // Gusts and direction print only when they are provided and not NaN. Speed checks only its
        // provided status.
        if (gusts.isProvided() && !gusts.getValue().isNaN()) {
            sb.append("gustsSpeed  ").append(NumberFormatter.format(gusts.getValue())).append("\n")
        }
        if (direction.isProvided() && !direction.getValue().isNaN()) {
            sb.append("direction  ").append(this.direction).append("\n")
        }
        return sb.toString()
    }
}

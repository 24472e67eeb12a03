/*
 * A wind-direction value that adds a variable flag to the inherited angle, and keeps that flag in
 * step through reset, map output, JSON parsing and copying. It starts with status "notProvided".
 */
package app.weather.model

import kotlinx.serialization.json.JsonObject
import parameter.Interpolator2
import util.json.JsonUtils

class WindDirection : Interpolator2() {
    var isVariable: Boolean = false

    init {
        status = "notProvided"
    }

    override fun reset() {
        super.reset()
        isVariable = false
    }

    override fun toMap(map: MutableMap<String, Any?>) {
        super.toMap(map)
        JsonUtils.putBoolean(map, "variable", isVariable, false)
    }

    override fun fromJson(jo: JsonObject?) {
        super.fromJson(jo)
        // A null object or an absent key both give false, so a reparse never keeps an earlier
        // true.
        isVariable = (jo != null && JsonUtils.getBoolean(jo, "variable", false))
    }

    /** A direction is known (its angle is a number). */
    fun hasDirection(): Boolean = !value.isNaN()

    /** The angle the wind comes from, in degrees. */
    fun getDegrees(): Float = value

    fun copyFrom(p: WindDirection) {
        super.copyFrom(p)
        this.isVariable = p.isVariable
    }
}

package app.weather.model

import kotlinx.serialization.json.JsonObject
import parameter.Interpolator2
import util.json.JsonUtils

class WindDirection : Interpolator2() {
    var isVariable: Boolean = false

    init {
        error = "notProvided"
    }

    override fun reset() {
        super.reset()
        isVariable = false
    }

    override fun writeJson(map: Map<String, Any?>) {
        super.writeJson(map)
        // The trailing false is passed as the default, so the flag is written only when it differs
        // from it.
        JsonUtils.putBoolean(map, "variable", isVariable, false)
    }

    override fun readJson(jo: JsonObject?) {
        super.readJson(jo)
        // A null object clears the flag as well, so a previous variable state never survives a
        // read.
        isVariable = (jo != null && JsonUtils.getBoolean(jo, "variable", false))
    }

    fun copyFrom(p: WindDirection) {
        super.assignValue(p)
        this.isVariable = p.isVariable
    }
}

package yo.core.options

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import units.UnitAspects
import units.UnitFormatter
import util.json.JsonUtils

/**
 * The units picked in Settings, Units, saved with the options (CoreModel.refreshOptions sets the units, then saves the
 * options): the unit system's id ("system") and the units and pressure level of the "custom" system ("custom").
 */
object UnitsOptions : OptionsNode("units") {
    init {
        UnitFormatter.onChange.add { invalidate() }
    }

    override fun doReadJson(json: JsonObject?) {
        val custom = UnitFormatter.getUnitSystem("custom")
        for (aspect in UnitAspects.ids) {
            val value = JsonUtils.getString(json, "custom/$aspect") ?: continue
            if (aspect == "pressureLevel") custom.setPressureLevel(value) else custom.setUnit(aspect, value)
        }
        UnitFormatter.selectUnitSystem(JsonUtils.getString(json, "system") ?: UnitFormatter.getDefaultUnits().getId())
    }

    override fun doWriteJson(json: MutableMap<String, JsonElement>) {
        JsonUtils.setString(json, "system", UnitFormatter.getUnitSystem().getId())
        val custom = UnitFormatter.getUnitSystem("custom")
        val map = LinkedHashMap<String, JsonElement>()
        for (aspect in UnitAspects.ids) {
            JsonUtils.setString(map, aspect, if (aspect == "pressureLevel") custom.getPressureLevel() else custom.getUnit(aspect))
        }
        JsonUtils.put(json, "custom", JsonObject(map))
    }
}

/*
 * Builds a settings page where the user either picks a preset unit system or sets each measurement
 * aspect on its own, and keeps the two in step. buildItems fills a unit-system list and one list
 * item per aspect, loads the current system's values into them through applyUnits, and then
 * attaches listeners. Changing the system reloads every aspect from that preset. Changing one
 * aspect first copies the shown values into the "custom" system, switches the selector to "custom"
 * and stores the edit there. The syncing and applying flags stop these two listener paths from
 * setting each other off while one of them writes to the items.
 */
package app.menu

import i18n.Localizer
import units.UnitAspects
import units.UnitFormatter
import app.util.UnitLabels as UnitNames
import units.UnitRegistry
import app.util.UnitSet as UnitSystem
import yo.ui.settings.core.GroupSettingsItem as SettingsGroup
import yo.ui.settings.core.ListSettingsItem as SettingsListItem

class UnitsSettingsScreen : SettingsPage() {
    override val title = Localizer.translate("Units")

    /**
     * Created once with the page and reused across rebuilds, so its listener is attached only
     * once, guarded by unitSystemListenerAdded.
     */
    private val unitSystemItem = SettingsListItem("unit_system", unitSystemLabel())

    private val aspectsGroup = SettingsGroup("aspects", Localizer.translate("Units"))

    /**
     * True while applyUnits writes values into the aspect items, so onUnitChanged returns early
     * for any change made during that write.
     */
    private var syncing = false
    /**
     * True while onUnitChanged runs; applyUnitSystem then still selects the system but skips
     * reloading the aspect items, which would overwrite the value being edited.
     */
    private var applying = false
    private var unitSystemListenerAdded = false

    /**
     * Cuts the translation at its first colon and trims whitespace and control characters, so
     * "Unit system:" becomes "Unit system"; a translation without a colon is only trimmed.
     */
    private fun unitSystemLabel(): String {
        var result = Localizer.translate("Unit system:")
        val i = result.indexOf(":")
        if (i != -1) {
            result = result.substring(0, i)
        }
        return result.trim { it <= ' ' }
    }

    override fun buildItems() {
        clear()
        val main = SettingsGroup("main", null)
        addItem(main)

        val units = UnitFormatter.getUnitSystem()

        // Options are cleared first because buildItems can run again on this same reused item.
        unitSystemItem.getOptions().clear()
        for (unitSystem in unitSystems) {
            val u = UnitFormatter.getUnitSystem(unitSystem)
            unitSystemItem.getOptions().put(unitSystem, Localizer.translate(u.getName()))
        }
        unitSystemItem.getProperty().setValue(units.getId())
        main.add(unitSystemItem)

        aspectsGroup.getItems().clear()
        addItem(aspectsGroup)

        // i advances for every id, pressureLevel included, so UnitAspects.names must hold each
        // name at the same position as its id in UnitAspects.ids.
        var i = 0
        for (name in UnitAspects.ids) {
            // Pressure level is not a unit: it offers two fixed choices, sea and location, rather
            // than units from the registry.
            if (name == "pressureLevel") {
                val p = SettingsListItem(name, Localizer.translate("Display pressure for"))

                p.getOptions().put("sea", Localizer.translate("Sea level"))
                p.getOptions().put("location", Localizer.translate("Location level"))
                aspectsGroup.add(p)
            } else {
                val aNames = UnitRegistry.instance.getUnits(name)
                val item = SettingsListItem(name, Localizer.translate(UnitAspects.names[i]))
                for (unit in aNames.keys) {
                    val value = UnitNames.getLabel(unit)
                    item.getOptions().put(unit, value)
                }
                aspectsGroup.add(item)
            }
            i++
        }

        // Values are loaded before the aspect listeners below are attached.
        applyUnits(units)

        if (!unitSystemListenerAdded) {
            unitSystemListenerAdded = true
            unitSystemItem.getProperty().addListener { value -> applyUnitSystem(value as String) }
        }

        for (c in aspectsGroup.getItems()) {
            val item = c as SettingsListItem
            val key = item.getKey()
            item.getProperty().addListener { value -> onUnitChanged(key, value as String) }
        }
    }

    private fun applyUnitSystem(value: String) {
        if (!applying) {
            applyUnits(UnitFormatter.getUnitSystem(value))
        }
        UnitFormatter.selectUnitSystem(value)
    }

    private fun onUnitChanged(name: String, value: String) {
        if (syncing) return
        applying = true

        // When leaving a preset, saveCustomUnits first copies every displayed aspect into the
        // custom system, so custom starts from that preset and differs only by this edit.
        if (unitSystemItem.getProperty().getValue() != "custom") {
            saveCustomUnits()
        }
        // If this fires the unit-system listener, applyUnitSystem sees applying set and only
        // selects the custom system without reloading the items.
        unitSystemItem.getProperty().setValue("custom")

        val units = UnitFormatter.getUnitSystem("custom")
        if (name == "pressureLevel") {
            units.setPressureLevel(value)
        } else {
            units.setUnit(name, value)
        }
        units.commit()

        applying = false
    }

    private fun saveCustomUnits() {
        val units = UnitFormatter.getUnitSystem("custom")
        for (c in aspectsGroup.getItems()) {
            val item = c as SettingsListItem
            val name = item.getKey()
            if (name != "pressureLevel") {
                val value = item.getProperty().getValue() as String
                units.setUnit(name, value)
            }
            val label = (requireItem("pressureLevel") as SettingsListItem).getProperty().getValue() as String
            units.setPressureLevel(label)
        }
        units.commit()
    }

    private fun applyUnits(units: UnitSystem) {
        syncing = true
        for (name in UnitAspects.ids) {
            val item = requireItem(name) as SettingsListItem
            if (name != "pressureLevel") {
                val l = units.getUnit(name)
                item.getProperty().setValue(l)
            }
        }
        // pressureLevel is skipped in the loop above and written here from the system's own
        // pressure level.
        setPressureLevel(units.getPressureLevel())
        syncing = false
    }

    private fun setPressureLevel(value: String) {
        val item = requireItem("pressureLevel") as SettingsListItem
        item.getProperty().setValue(value)
    }

    override fun onDispose() {
        super.onDispose()
        unitSystemItem.getProperty().dispose()
        // Resetting the flag lets the next buildItems attach the unit-system listener again.
        unitSystemListenerAdded = false
    }

    companion object {
        private val unitSystems = arrayOf(
            "us",
            "metric",
            "uk",
            "finland",
            "russia",
            "custom"
        )
    }
}

/*
 * Checks that changing one unit on UnitsSettingsScreen turns the selected system into custom,
 * keeping the other units of the system shown before. The unit system lives in UnitFormatter, so
 * the finally block selects metric again.
 */
package app.menu

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import units.UnitFormatter
import yo.ui.settings.core.ListSettingsItem

@RunWith(RobolectricTestRunner::class)
class UnitsSettingsScreenTest {
    @Test
    fun pickingOneUnitSwitchesToCustomFromTheShownSystem() {
        val page = UnitsSettingsScreen()
        page.buildItems()
        try {
            (page.requireItem("unit_system") as ListSettingsItem).property.value = "us"
            (page.requireItem("temperature") as ListSettingsItem).property.value = "c"

            val units = UnitFormatter.getUnitSystem()
            assertEquals("custom", units.getId())
            assertEquals("c", units.getUnit("temperature"))
            // Pressure keeps the us system's inhg, so custom starts from the system that was
            // shown, not from metric.
            assertEquals("inhg", units.getUnit("pressure"))
            // The system list item shows custom as well.
            assertEquals("custom", (page.requireItem("unit_system") as ListSettingsItem).property.value)
        } finally {
            UnitFormatter.selectUnitSystem("metric")
        }
    }
}

package yo.core.options

import app.menu.UnitsSettingsScreen
import app.store.CoreModel
import app.util.AppContextHolder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import units.UnitFormatter
import yo.activity.StartTest
import yo.ui.settings.core.ListSettingsItem

@RunWith(RobolectricTestRunner::class)
class UnitsOptionsTest {
    /** °F and km/h picked in Settings, Units, are saved with the options and come back from them on the next start. */
    @Test
    fun theUnitsPickedAreSavedWithTheOptions() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val options = CoreModel.options
        options.isLoaded = true
        val page = UnitsSettingsScreen()
        page.buildItems()
        (page.requireItem("temperature") as ListSettingsItem).property.value = "f"
        (page.requireItem("wind_speed") as ListSettingsItem).property.value = "kph"
        ShadowLooper.idleMainLooper()
        val file = File(options.getFilePath())
        StartTest.runUntil { file.exists() && file.readText().contains("\"kph\"") }
        // the next start: the units as a new process has them, then the options file read
        options.isLoaded = false
        UnitFormatter.getUnitSystem("custom").apply { setUnit("temperature", "c"); setUnit("wind_speed", "mps") }
        UnitFormatter.selectUnitSystem("metric")
        val load = OptionsLoadTask()
        load.start()
        StartTest.runUntil { load.isFinished }
        assertEquals("custom", UnitFormatter.getUnitSystem().getId())
        assertEquals("f", UnitFormatter.getUnitSystem().getUnit("temperature"))
        assertEquals("kph", UnitFormatter.getUnitSystem().getUnit("wind_speed"))
    }
}

package app.weather4

import app.navigation.MainScreenStart
import kotlin.math.abs
import org.junit.Assert.assertTrue
import org.junit.Test
import text.TextField
import units.UnitFormatter
import yo.activity.StartTest

/** Units picked in Settings (°F, the US system): the forecast's day tiles write their temperatures in them at once. */
class ForecastUnitsStartTest : MainScreenStart() {
    @Test
    fun theDayTilesFollowTheUnits() {
        val main = fragment(startMainScreen())
        val panel = onGl(main) { main.win.glView.screen.forecastPanelController.view }
        val temperature = { onGl(main) { panel.tiles.getOrNull(1)?.let { StartTest.all(it) }?.filterIsInstance<TextField>()?.firstOrNull { it.name == "temperature" }?.text?.removeSuffix("°")?.toFloatOrNull() } }
        StartTest.runUntil { temperature() != null }
        val celsius = temperature()!!
        UnitFormatter.selectUnitSystem("us")
        // the same temperature (rounded as shown) in °F
        val fahrenheit = { temperature()?.let { abs(it - (celsius * 1.8f + 32f)) <= 2f } == true }
        StartTest.runUntil(fahrenheit)
        assertTrue("${temperature()} for $celsius °C", fahrenheit())
    }
}

/*
 * Runs the main screen and waits for the live temperature of 21° and an initialized third forecast
 * tile, then taps that tile. It then waits until the moment is no longer live and the shown
 * temperature equals the forecast interval's value at the moment's GMT. Every read of GL objects
 * goes through onGl, and every wait polls with StartTest.runUntil.
 */
package app.moment

import app.indicators.TemperatureIndicator
import app.navigation.MainScreenStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import text.TextField
import yo.activity.StartTest

/** A later day's tile tapped: the weather panel shows the forecast's weather at the shown moment, not the current weather. */
class ShownMomentWeatherStartTest : MainScreenStart() {
    @Test
    fun aLaterMomentShowsTheForecastsWeather() {
        val main = fragment(startMainScreen())
        val session = main.win.getWindowModel().session
        val panel = onGl(main) { main.win.glView.screen.forecastPanelController.view }
        // Finds the first TemperatureIndicator on the stage and reads the text of its first
        // TextField.
        val shown = { onGl(main) { StartTest.all(StartTest.all(main.win.glView.stage).filterIsInstance<TemperatureIndicator>().first()).filterIsInstance<TextField>().first().text } }
        StartTest.runUntil { shown() == "21°" && onGl(main) { panel.tiles.size > 2 && panel.tiles[2].isInitialized } }
        tap(main, panel.tiles[2])
        // Null until the forecast has an interval at the moment's GMT.
        val forecast = { onGl(main) { session.location.computeController.forecast.getIntervalAt(session.moment.getGmt())?.weather?.temperature?.getValue() } }
        StartTest.runUntil { !onGl(main) { session.moment.isLive() } && forecast() != null && shown() == "${forecast()!!.toInt()}°" }
        // A value other than 21 shows that the panel left the current weather rather than matching
        // it by chance.
        assertNotEquals(21f, forecast())
        // The expected text truncates the value with toInt before adding the degree sign.
        assertEquals("${forecast()!!.toInt()}°", shown())
    }
}

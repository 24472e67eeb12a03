/*
 * Connects WeatherManager state to the "weather" options section. Reading restores that state and
 * subscribes to forecastChangedEvent, so each forecast change invalidates the options for saving.
 * Writing delegates to WeatherManager.saveState.
 */
package yo.core.options

import app.weather3.WeatherManager

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.core.event.ChangeListener

object WeatherOptions : OptionsNode("weather") {

    private val invalidateListener = object : ChangeListener<Any?> {
        override fun onEvent(event: Any?) {
            invalidate()
        }
    }

    override fun doReadJson(json: JsonObject?) {
        WeatherManager.restoreState(json)
        // Added after restoreState, so changes made during the restore do not reach this listener.
        WeatherManager.forecastChangedEvent.addListener(invalidateListener)
    }

    override fun doWriteJson(json: MutableMap<String, JsonElement>) {
        WeatherManager.saveState(json)
    }
}

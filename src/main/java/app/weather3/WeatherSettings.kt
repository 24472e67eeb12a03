package app.weather3

import rs.core.event.EventDispatcher

/**
 * The weather manager's settings node: a change of it revalidates the weather cache and tells the
 * manager's listeners.
 */
class WeatherSettings {
    @JvmField
    val onChange = EventDispatcher<Any?>()
}

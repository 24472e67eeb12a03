package platform

import rs.core.event.EventDispatcher2

/**
 * The screen-on signal, dispatched on the main thread when the screen turns on. AppHost's screen
 * receiver dispatches it (AppHost.screenOnEvent is this dispatcher); WeatherUpdater listens to it.
 */
object ScreenStateHolder {
    private val screenOn = EventDispatcher2()

    @JvmStatic
    fun screenOnSignal(): EventDispatcher2 = screenOn
}

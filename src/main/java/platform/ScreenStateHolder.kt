package platform

import rs.core.event.EventDispatcher2

/**
 * The screen state as AppHost's screen receiver sees it: whether the screen is on, and the signals
 * it dispatches on the main thread when the screen turns on (AppHost.screenOnEvent) and off
 * (AppHost.screenOffEvent). WeatherUpdater and the banner listen to them.
 */
object ScreenStateHolder {
    private val screenOn = EventDispatcher2()

    @JvmField
    val onScreenOff = EventDispatcher2()

    /**
     * Set by AppHost when it reads the screen state.
     */
    @JvmStatic
    var isOn = false

    val onScreenOn: EventDispatcher2
        get() = screenOn

    @JvmStatic
    fun screenOnSignal(): EventDispatcher2 = screenOn

    @JvmStatic
    fun isScreenOn(): Boolean = isOn
}

package platform

import rs.core.event.EventDispatcher2

/**
 * The screen-on signal, dispatched on the main thread when the screen turns on. AppHost's screen
 * receiver dispatches it (AppHost.screenOnEvent is this dispatcher); WeatherUpdater listens to it.
 */
object ScreenStateHolder {
    private val screenOn = EventDispatcher2()
    private val screenOff = EventDispatcher2()

    @JvmStatic
    fun screenOnSignal(): EventDispatcher2 = screenOn

    /** Dispatched on the main thread when the screen turns off (AppHost.screenOffEvent is this dispatcher). */
    @JvmStatic
    fun screenOffSignal(): EventDispatcher2 = screenOff

    val onScreenOn: EventDispatcher2
        get() = screenOn

    val onScreenOff: EventDispatcher2
        get() = screenOff

    /** Whether the screen is on now (the power manager's interactive state). */
    @JvmStatic
    fun isScreenOn(): Boolean = debug.Assert.isScreenOn(app.util.AppContextHolder.getContext())
}

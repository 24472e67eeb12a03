package yo.wallpaper

import rs.core.event.ChangeListener

/**
 * The wallpaper's listener of its wait screen's state. What a state change does is shown nowhere;
 * the wait screen's redraws reach the surface through its invalidation (README).
 */
class LifecycleListener : ChangeListener<Any?> {
    override fun onEvent(value: Any?) {
    }
}

package theme.attributes

import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.thread.ThreadController
import yo.lib.mp.model.YoModel

/**
 * The HUD view's landscape as the app's landscape panel watches it: whether it is active (not
 * idle: it loads or shows) and listeners for changes of the view's location and of the options.
 */
class HudLandscape(private val view: HostView) {
    val onLocationChange = Callbacks(view.momentSession.model.onChange)
    val onOptionsChange = Callbacks(YoModel.options.onChange)

    fun isActive(): Boolean = !view.screen.landscape.isIdle()

    fun getRenderThreadController(): ThreadController = view.thread

    /** Listeners without arguments of an event source: each runs at its events until removed. */
    class Callbacks<T>(private val source: EventDispatcher<T>) {
        private val added = HashMap<() -> Unit, ChangeListener<T>>()

        fun add(listener: () -> Unit) {
            val sourceListener = ChangeListener<T> { listener() }
            added[listener] = sourceListener
            source.add(sourceListener)
        }

        fun remove(listener: () -> Unit) {
            added.remove(listener)?.let { source.remove(it) }
        }
    }
}

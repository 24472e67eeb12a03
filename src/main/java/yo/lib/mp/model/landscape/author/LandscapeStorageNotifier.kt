package yo.lib.mp.model.landscape.author

import rs.core.event.EventDispatcher

/** Tells the app that the landscape storage folder was set or forgotten. */
object LandscapeStorageNotifier {
    @JvmField
    val onMajorChange = EventDispatcher<Any?>()

    fun dispatchMajorChange() {
        onMajorChange.dispatch(null)
    }
}

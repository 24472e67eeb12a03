package screen

/**
 * The end of a wait screen session's work, for those that wait for it (the wallpaper starts its
 * location listeners once its preload is shown): a listener added while the session is idle is
 * told at once, else when the session finishes.
 */
class ItemSource(private val isBusy: () -> Boolean) {
    fun interface Listener {
        fun onComplete(value: Boolean)
    }

    private val listeners = ArrayList<Listener>()

    fun addListener(listener: Listener) {
        if (!isBusy()) listener.onComplete(true) else listeners.add(listener)
    }

    fun complete() {
        val waiting = ArrayList(listeners)
        listeners.clear()
        for (listener in waiting) listener.onComplete(true)
    }
}

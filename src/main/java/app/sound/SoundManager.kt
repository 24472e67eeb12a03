package app.sound

import rs.core.event.EventDispatcher

abstract class SoundManager(val assetsPath: String) {

    /**
     * Fires with no payload whenever the master volume actually changes.
     */
    val volumeEvent = EventDispatcher<Any?>(true)

    private var volume = 1f

    fun dispose() {

    }

    fun getVolume() = volume

    fun setVolume(value: Float) {
        // Equal values return early so listeners are not notified twice.
        if (volume == value) return
        volume = value
        volumeEvent.dispatch(null)
    }

    /** Restarts the sounds after a pause (the wallpaper does on turning visible); they follow [volumeEvent], so none is restarted (README). */
    val controller = Controller()

    class Controller {
        fun start(@Suppress("UNUSED_PARAMETER") owner: Any?) {
        }
    }

    companion object

}

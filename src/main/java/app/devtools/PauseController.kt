package app.devtools

import app.track.UiBox

/**
 * Counts the pauses requested for a screen: it plays while no pause is held, and each resume
 * releases one pause.
 */
class PauseController(private val box: UiBox) {
    var depth = 0
        private set

    fun pause() {
        depth++
        box.setPlay(false)
    }

    fun resume() {
        check(depth > 0) { "resume() without pause()" }
        depth--
        box.setPlay(depth == 0)
    }
}

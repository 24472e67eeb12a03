/*
 * Plays a MovieClipPlayer as a Script: onStart starts or restarts the track and listens for
 * completions, pause and stop halt it and drop the listener, and onSetActive follows the active
 * flag only while running. A repeatCount of -1 loops the track; a positive count finishes the
 * script after that many completions.
 */
package app.track

import script2.Script
import rs.core.severe
import rs.lib.mp.pixi.MovieClipPlayer
import rs.lib.mp.pixi.MovieClipPlayer.PlayerListener

class TrackScript(private val track: MovieClipPlayer) : Script() {
    @JvmField
    var playerListener: PlayerListener? = null
    private val trackListener: PlayerListener = object : PlayerListener {
        override fun onComplete(player: MovieClipPlayer) {
            // The outside listener is told first, even when the script is no longer running.
            playerListener?.onComplete(player)
            if (!isRunning) return
            if (repeatCount == -1) {
                player.isPlay = isActive
            } else {
                repeatCount--
                if (repeatCount == 0) {
                    finish()
                }
            }
        }
    }

    /**
     * Default 1: the first completion finishes the script; with 3 it finishes on the third.
     */
    private var repeatCount = 1

    fun setRepeatCount(count: Int) {
        // Zero is rejected with a severe log, and the previous count is kept.
        when (count) {
            0 -> severe("TrackScript.repeatCount(), unexpected repeatCount, n=$count")
            else -> repeatCount = count
        }
    }

    override fun onPause() {
        track.isPlay = false
        track.listener = null
    }

    override fun onStart() {
        if (track.isStarted()) track.restart() else track.start()
        track.listener = trackListener
        if (repeatCount == -1) {
            track.setLoop(true)
        }
        track.isPlay = isActive
    }

    override fun onStop() {
        track.isPlay = false
        track.listener = null
    }

    override fun onSetActive(active: Boolean) {
        if (!isRunning) return
        track.isPlay = active
    }
}

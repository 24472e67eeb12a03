package rs.lib.mp.pixi

import app.time.Timer
import rs.core.event.ChangeListener

/**
 * Plays a [MovieClip]'s frames one after another, [fps] frames a second (the wind sock's flutter):
 * from the last frame it starts over when looping, else it stops there. Nothing plays while
 * paused or while fps is 0.
 */
class SockRenderer(private val clip: MovieClip) {
    private val timer = Timer(1000L)
    private var loop = false
    private var paused = false
    private var disposed = false
    private val tickListener = ChangeListener<Timer> { nextFrame() }

    var fps: Int = 0
        set(value) {
            // Set again at each wind update: an unchanged rate keeps the frame wait running.
            if (field == value) return
            field = value
            if (value > 0) timer.delay = 1000L / value
            sync()
        }

    init {
        timer.onTick.add(tickListener)
    }

    fun setLoop(value: Boolean) {
        loop = value
    }

    fun setPaused(value: Boolean) {
        paused = value
        sync()
    }

    private fun sync() {
        timer.setRunning(!paused && !disposed && fps > 0)
    }

    private fun nextFrame() {
        var next = clip.currentFrame + 1
        if (next >= clip.numFrames) {
            if (!loop) {
                timer.stop()
                return
            }
            next = 0
        }
        clip.gotoAndStop(next)
    }

    fun dispose() {
        disposed = true
        timer.stop()
        timer.onTick.remove(tickListener)
    }
}

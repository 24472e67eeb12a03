package rs.lib.mp.pixi

import app.time.Timer
import rs.core.event.ChangeListener

/** The horse scripts' name for a clip player. */
typealias Track = MovieClipPlayer

/**
 * Plays a [MovieClip]'s frames from the start frame to the end frame (-1: the clip's last), [fps]
 * frames a second, backwards when [isReversed]. Past the end frame a looping player starts over,
 * any other stops there; either way the [listener] is told. Setting [isPlay] on a player that has
 * not started or has completed starts it from its first frame.
 */
class MovieClipPlayer(private val clip: MovieClip) {
    interface PlayerListener {
        fun onComplete(player: MovieClipPlayer)
    }

    private val timer = Timer(1000L / 30)
    private val tickListener = ChangeListener<Timer> { nextFrame() }
    private var loop = false
    private var started = false
    private var completed = false
    private var startFrame = 0
    private var endFrame = -1

    var listener: PlayerListener? = null
    var isReversed = false

    val name: String?
        get() = clip.name

    var fps: Int = 30
        set(value) {
            field = value
            if (value > 0) timer.delay = 1000L / value
            sync()
        }

    var isPlay = false
        set(value) {
            field = value
            if (value && (!started || completed)) start()
            sync()
        }

    init {
        timer.onTick.add(tickListener)
    }

    fun getClip(): MovieClip = clip

    fun setLoop(value: Boolean) {
        loop = value
    }

    fun setStartFrame(frame: Int) {
        startFrame = frame
    }

    fun setEndFrame(frame: Int) {
        endFrame = frame
    }

    fun isStarted(): Boolean = started

    /** Shows the first frame; playing goes on as [isPlay] says. */
    fun start() {
        started = true
        completed = false
        clip.gotoAndStop(firstFrame())
    }

    fun restart() = start()

    fun stop() {
        isPlay = false
    }

    fun dispose() {
        listener = null
        timer.stop()
        timer.onTick.remove(tickListener)
        if (!clip.isDisposed) clip.dispose()
    }

    private fun lastIndex(): Int = if (endFrame == -1) clip.numFrames - 1 else endFrame

    private fun firstFrame(): Int = if (isReversed) lastIndex() else startFrame

    private fun lastFrame(): Int = if (isReversed) startFrame else lastIndex()

    private fun sync() {
        timer.setRunning(isPlay && fps > 0)
    }

    private fun nextFrame() {
        val frame = clip.currentFrame
        if (if (isReversed) frame > lastFrame() else frame < lastFrame()) {
            clip.gotoAndStop(frame + if (isReversed) -1 else 1)
            return
        }
        if (loop) {
            clip.gotoAndStop(firstFrame())
        } else {
            completed = true
            isPlay = false
        }
        listener?.onComplete(this)
    }
}

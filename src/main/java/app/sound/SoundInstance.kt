/*
 * Holds the playback settings of one sound at a path and passes each real change to an abstract
 * hook the subclass implements. Playback is a task created lazily by createPlayback; play posts a
 * start of that task to a thread controller, and dispose calls onDispose once.
 */
package app.sound

import app.util.Clock
import rs.core.thread.ThreadController
import kotlin.math.max
import kotlin.math.min

abstract class SoundInstance(val path: String) {
    var tag: String? = null
    private var volume = 1f
    private var pan = 0f
    private var rate = 1f
    private var paused = false
    /**
     * -1 means loop forever (isLoopingForever); 0 is the default.
     */
    var loop = 0
    private var disposed = false
    private var started = false

    /**
     * Built on first access, which may come from play or from SoundLoadTask adding it to the load.
     */
    val playback by lazy {
        createPlayback()
    }

    private val handler: ThreadController = Clock.threadController() ?: Clock.createThreadController()

    abstract fun onPausedChanged(isPaused: Boolean)
    abstract fun onStart()
    abstract fun onVolumeChanged(volume: Float)
    abstract fun onPanChanged(pan: Float)
    abstract fun onDispose()
    abstract fun createPlayback(): AbstractTask
    abstract fun onStop()

    /**
     * Starts only a task that is neither running nor finished, so repeated play calls do not
     * restart it.
     */
    private fun startPlayback() {
        if (!playback.isFinished && !playback.isRunning) {
            playback.start()
        }
    }

    override fun toString(): String {
        return "path=$path, volume=$volume, pan=$pan, rate=$rate, loop=$loop, isDisposed=${disposed}, isPaused=${paused}"
    }

    /**
     * Calls after the first do nothing.
     */
    fun dispose() {
        if (disposed) return

        disposed = true
        onDispose()
    }

    /** Plays or pauses the sound ([setPaused]). */
    fun setPlaying(value: Boolean) = setPaused(!value)

    fun setPaused(value: Boolean) {
        if (paused == value) return
        paused = value
        onPausedChanged(value)
    }

    fun getRate() = rate

    fun isDisposed() = disposed

    fun setStarted(value: Boolean) {
        started = value
    }

    fun play() {
        Clock.createThreadController().post { startPlayback() }
    }

    fun isStarted() = started

    fun setVolume(value: Float) {
        if (volume == value) return

        // The stored volume stays within 0..1, e.g. 1.4 is stored as 1.
        val clampValue: Float = min(1f, max(0f, value))
        volume = clampValue
        onVolumeChanged(value)
    }

    fun getVolume() = volume

    fun setPan(value: Float) {
        if (pan == value) return

        // The stored pan stays within -1..1, with 0 as the default.
        val clampValue: Float = min(1f, max(-1f, value))
        pan = clampValue
        onPanChanged(value)
    }

    fun getPan() = pan

    fun isLoopingForever() = loop == -1
}

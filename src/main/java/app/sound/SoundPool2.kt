/*
 * Creates sound instances by path and caches them, while subclasses supply the actual creation,
 * playback and mute handling. While cacheEnabled is true, loadSound keeps one instance per path in
 * sounds; dispose disposes the cached instances, clears the map and then calls onDispose.
 */
package app.sound

import app.util.Clock
import rs.core.thread.ThreadController

abstract class SoundPool2(val manager: SoundManager) {
    private var disposed = false
    private var muted = false
    var cacheEnabled = true
    protected val sounds: MutableMap<String, SoundInstance> = HashMap()
    /**
     * Construction throws when Clock.threadController() returns null; loadSound checks the calling
     * thread against it.
     */
    protected val handler: ThreadController = checkNotNull(Clock.threadController())

    abstract fun createSound(path: String): SoundInstance
    abstract fun onMutedChanged(value: Boolean)
    abstract fun playSound(path: String, volume: Float, pan: Float, loop: Int = 0)

    /** Plays [path] once, at full volume, centred. */
    fun play(path: String) = playSound(path, 1f, 0f)
    abstract fun onDispose()

    companion object {
        // Uses a new uncached pool on every call and returns a sound already marked started and
        // set to loop forever.
        fun createSound(manager: SoundManager, path: String): SoundInstance {
            val pool = SoundFactory.createPool(manager)
            pool.cacheEnabled = false
            val sound = pool.loadSound(path)
            sound.loop = -1
            sound.setStarted(true)
            return sound
        }
    }

    fun dispose() {
        disposed = true
        sounds.values.forEach { it.dispose() }
        sounds.clear()
        onDispose()
    }

    fun isDisposed() = disposed

    fun loadLooping(path: String): SoundInstance {
        // Caching is turned off for the whole pool, not just this call, so later loadSound calls
        // also create fresh instances.
        cacheEnabled = false
        val result = loadSound(path)
        result.loop = -1
        return result
    }

    fun loadSound(path: String): SoundInstance {
        handler.checkThread()
        // While caching is enabled, repeated loads of one path return the same instance, so its loop and volume are shared.
        var result = if (cacheEnabled) sounds[path] else null
        if (result == null) {
            result = createSound(path)
            if (cacheEnabled) sounds[path] = result
        }

        return result
    }

    /**
     * onMutedChanged runs only when the value actually changes.
     */
    fun setMuted(value: Boolean) {
        if (muted == value) return
        muted = value
        onMutedChanged(value)
    }

}

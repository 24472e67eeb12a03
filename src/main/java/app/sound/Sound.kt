/*
 * Base class for one playable sound; create resolves an asset path and leaves construction to
 * SoundFactory.
 */
package app.sound

import app.util.Clock
import rs.core.file.PathUtils
import rs.core.thread.ThreadController

abstract class Sound(val manager: SoundManager) {

    private var enabled = true
    private var looping = true
    private var volume = 1f
    private var pan = 0.5f

    /**
     * Construction throws IllegalStateException when Clock.threadController() returns null.
     */
    private val handler: ThreadController = checkNotNull(Clock.threadController())

    abstract fun release()
    abstract fun setMuted(value: Boolean)
    abstract fun isPlaying(): Boolean
    abstract fun getPosition(): Float
    abstract fun setPan(value: Float)
    abstract fun setVolume(value: Float)
    abstract fun setLooping(value: Boolean)
    abstract fun setEnabled(value: Boolean)
    abstract fun stop()

    companion object {
        fun create(manager: SoundManager, relativePath: String): Sound {
            var path = "assets://" + manager.assetsPath + "/" + relativePath
            val ext = PathUtils.getFileExtension(path)
            if (ext == null) {
                path += ".mp3"
            }
            return SoundFactory.createSound(manager, path)
        }
    }

}

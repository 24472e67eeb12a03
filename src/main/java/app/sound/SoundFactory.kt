package app.sound

import app.event.MediaSound
import app.event.SoundPoolManager

/**
 * Single place choosing concrete sound and pool implementations.
 */
object SoundFactory {
    /** The factory, as the thunder asks for it. */
    val instance: SoundFactory
        get() = this

    fun createSound(manager: SoundManager, path: String): Sound {
        return MediaSound(manager, path)
    }

    fun createPool(manager: SoundManager): SoundPool2 {
        return SoundPoolManager(manager)
    }
}

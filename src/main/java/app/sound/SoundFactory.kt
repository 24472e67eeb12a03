package app.sound

import app.event.MediaSound
import app.event.SoundPoolManager

/**
 * Single place choosing concrete sound and pool implementations.
 */
object SoundFactory {
    fun createSound(manager: SoundManager, path: String): Sound {
        return MediaSound(manager, path)
    }

    fun createPool(manager: SoundManager): SoundPool2 {
        return SoundPoolManager(manager)
    }
}

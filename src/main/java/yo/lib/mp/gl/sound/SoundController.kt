package yo.lib.mp.gl.sound

import app.sound.SoundFactory
import app.sound.SoundPool2

/**
 * Base of a landscape's sound controllers: the sound context it plays in and a pool of its own,
 * made on first use and registered with the context (muted and disposed with it).
 */
open class SoundController(val soundContext: SoundContext) {
    val pool: SoundPool2 by lazy {
        SoundFactory.createPool(soundContext.soundManager).also { soundContext.registerPool(it) }
    }

    open fun dispose() {}
}

package yo.lib.sound

import yo.lib.mp.gl.sound.BaseSoundController
import yo.lib.mp.gl.sound.SoundContext

/**
 * Stand-ins (a pond's and a valley's sound controllers): which frog, duck and sheep sounds play and
 * when is shown nowhere in the project, so they play none; the sheep keep the pan they are given.
 */
class FrogMultiSoundController(soundContext: SoundContext) : BaseSoundController(soundContext) {
    override fun update() {}
}

class DuckMultiSoundController(soundContext: SoundContext) : BaseSoundController(soundContext) {
    override fun update() {}
}

class SheepFlockSoundController(soundContext: SoundContext) : BaseSoundController(soundContext) {
    private var pan = 0f

    fun setPan(value: Float) {
        pan = value
    }

    override fun update() {}
}

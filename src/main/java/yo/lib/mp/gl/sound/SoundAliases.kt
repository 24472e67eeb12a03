package yo.lib.mp.gl.sound

import app.ambient.AmbientSoundController

/** The wind's sound, as a landscape's sound controller builds it. */
typealias WindSound = WindSoundController

/** The water's sound. */
typealias WaterSound = WaterSoundController

/** A sound controller that a landscape's sounds update from the context's state. */
abstract class BaseSoundController(soundContext: SoundContext) : SoundController(soundContext) {
    abstract fun update()
}

/**
 * The countryside's birds and far-off animals (app.ambient.AmbientSoundController): they play while
 * the sound context is enabled.
 */
class AmbientSound(soundContext: SoundContext) : BaseSoundController(soundContext) {
    private val controller = AmbientSoundController(soundContext.soundManager)

    override fun update() {
        if (soundContext.isEnabled) controller.start() else controller.stop()
    }

    override fun dispose() {
        controller.stop()
    }
}

/*
 * Builds a sound context with its own scheduler for a valley landscape. Wind, bird, cricket and
 * sheep-flock controllers run from that context, and a chimes controller is bound directly to the
 * sound manager. After start registers the listener, a full or weather change, or a moment change
 * that touches time, refreshes the context and updates the four context-based controllers. setPlay
 * switches the context and the chimes together, and dispose unhooks the listener before releasing
 * the chimes, wind and context.
 */
package yo.lib.sound

import scheduler.SoundScheduler
import app.thunder.ContextDelta
import app.thunder.LandscapeContext
import app.wind.model.DynamicWindModel
import app.chimes.ChimesController
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import yo.lib.mp.gl.sound.BirdMultiSoundController
import yo.lib.mp.gl.sound.CricketSoundController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

class ValleySoundController(private val landscapeContext: LandscapeContext, windModel: DynamicWindModel) {
    /**
     * The scheduler is assigned during construction, before any controller below receives this
     * context.
     */
    private val soundContext = SoundContext(landscapeContext.soundManager, landscapeContext).apply { scheduler = SoundScheduler() }
    /**
     * Wind is set not to start on its own; it is driven from reflectModel.
     */
    private val windController: WindSoundController = WindSoundController(soundContext, windModel).apply { autoStart = false }
    private val birdMultiController = BirdMultiSoundController(soundContext)
    private val cricketController = CricketSoundController(soundContext)
    /**
     * Chimes are never updated in reflectModel; setPlay enables or disables them directly.
     */
    private val clockController = ChimesController(landscapeContext.soundManager, landscapeContext).apply { setVolume(0.1f) }
    private val sheepFlockController = SheepFlockSoundController(soundContext).apply { setPan(0.5f) }
    private val onLandscapeContextChange = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.data as ContextDelta
            if (delta.all || delta.weather) {
                reflectModel()
                return
            }
            val momentDelta = delta.moment
            // Moment changes that don't involve time are ignored.
            if (momentDelta != null && momentDelta.time) {
                reflectModel()
            }
        }
    }

    private fun reflectModel() {
        soundContext.refresh()
        windController.update()
        birdMultiController.update()
        cricketController.update()
        sheepFlockController.update()
    }

    fun dispose() {
        landscapeContext.onChange.removeListener(onLandscapeContextChange)
        clockController.dispose()
        windController.dispose()
        soundContext.dispose()
    }

    fun setPlay(z: Boolean) {
        soundContext.isPlay = z
        clockController.setEnabled(z)
    }

    fun start() {
        landscapeContext.onChange.addListener(onLandscapeContextChange)
        reflectModel()
    }
}

/*
 * Gives a station landscape its sound: a context with its own scheduler feeds ambient, wind, bird
 * and cricket controllers. The listener added in start re-reads the model on a full or weather
 * change. On a time change it does so only when the sun elevation has moved, caching that
 * elevation in currentSunElevation. reflectModel updates the context, then wind, birds and
 * crickets. The ambient controller is only disposed here, never updated.
 */
package yo.lib.sound.station

import schedule.Scheduler as SoundScheduler
import app.thunder.ContextDelta
import app.thunder.LandscapeContext
import app.wind.model.DynamicWindModel
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import yo.lib.mp.gl.sound.BirdMultiSoundController
import yo.lib.mp.gl.sound.CricketSoundController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

class StationSoundController(private val context: LandscapeContext, windModel: DynamicWindModel) {
    private var soundContext = SoundContext(context.soundManager, context)
    private var ambientController = StationAmbientSoundController(soundContext)
    private var windController = WindSoundController(soundContext, windModel)
    private val birdMultiController = BirdMultiSoundController(soundContext)
    private val cricketController = CricketSoundController(soundContext)

    init {
        // init runs after the property initializers above, so every controller has already been
        // built from the context when its scheduler is assigned.
        soundContext.scheduler = SoundScheduler()
        windController.autoStart = false
    }

    /**
     * This is NaN until the first full or weather change, and NaN never compares equal, so the
     * first time change always reflects.
     */
    private var currentSunElevation = Float.NaN

    private val onLandscapeContextChange = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            val delta = value.data as ContextDelta
            if (delta.all || delta.weather) {
                currentSunElevation = context.model.astro.state.sun.elevation
                reflectModel()
                return
            }
            val momentDelta = delta.moment
            if (momentDelta != null && momentDelta.time) {
                val sunElevation = context.model.astro.state.sun.elevation
                // Skips the refresh when time moved but the elevation stayed identical, for
                // example 12.5 followed by 12.5.
                if (currentSunElevation == sunElevation) return
                currentSunElevation = sunElevation
                reflectModel()
            }
        }
    }

    private fun reflectModel() {
        soundContext.update()
        windController.update()
        birdMultiController.update()
        cricketController.update()
    }

    fun dispose() {
        context.onChange.removeListener(onLandscapeContextChange)
        ambientController.dispose()
        windController.dispose()
        soundContext.dispose()
    }

    fun setPlay(z: Boolean) {
        // Only the context flag changes; no controller is touched directly.
        soundContext.isEnabled = z
    }

    fun start() {
        context.onChange.addListener(onLandscapeContextChange)
        reflectModel()
    }
}

/*
 * Drives a landscape's ambient audio: one SoundContext is shared by the wind, ambient, pond and
 * water sounds and a looping brook sample. start subscribes to landscape context changes and syncs
 * every sound once. Each relevant change re-runs that same update. stop unsubscribes before it
 * disposes the brook loop and the context.
 */
package app.landscape3

import app.sound.SoundInstance
import yo.lib.mp.model.options.SoundOptions
import app.sound.SoundPool2
import app.thunder.ContextDelta
import app.thunder.LandscapeContext
import app.wind.model.DynamicWindModel
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import yo.lib.mp.gl.sound.AmbientSound
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WaterSound
import yo.lib.mp.gl.sound.WindSound
import yo.lib.sound.PondSoundController

class BrookSoundController(
    private val landscapeContext: LandscapeContext,
    windModel: DynamicWindModel
) {
    private var soundContext: SoundContext
    private var windSound: WindSound
    private val ambientSound: AmbientSound
    private val pondSound: PondSoundController
    private val waterSound: WaterSound
    private val brookSound: SoundInstance
    private val contextListener: ChangeListener<Any?>

    init {
        val soundManager = landscapeContext.soundManager
        soundContext = SoundContext(soundManager, landscapeContext)
        soundContext.options = SoundOptions
        windSound = WindSound(soundContext, windModel)
        ambientSound = AmbientSound(soundContext)
        pondSound = PondSoundController(soundContext)
        waterSound = WaterSound(soundContext)
        brookSound = SoundPool2.createSound(soundManager, "core/brook_loop.ogg")
        // Refreshes on a landscape or season change, or whenever the delta carries detail. Other
        // deltas are ignored.
        contextListener = object : ChangeListener<Any?> {
            override fun onEvent(event: Any?) {
                val deltaEvent = event as DeltaEvent
                val delta = deltaEvent.data as ContextDelta
                if (delta.landscapeChanged || delta.seasonChanged) {
                    refresh(this@BrookSoundController)
                    return
                }
                if (delta.detail != null) {
                    refresh(this@BrookSoundController)
                }
            }
        }
    }

    fun stop() {
        // Unsubscribing first keeps a late context change from updating sounds after they are
        // disposed.
        landscapeContext.onChange.removeListener(contextListener)
        brookSound.dispose()
        windSound.stop()
        soundContext.dispose()
    }

    fun setPaused(paused: Boolean) {
        soundContext.setPaused(paused)
    }

    fun start() {
        landscapeContext.onChange.addListener(contextListener)
        updateSounds()
    }

    private fun updateSounds() {
        val context = soundContext
        // The context is updated first, so the sounds below read its current weather level.
        context.update()
        windSound.update()
        // The brook falls silent once the weather level is known and at or below -2
        val weatherLevel =
            if (context.weatherLevel.isNaN() || context.weatherLevel > -2f) 1f else Float.NaN
        val muted = weatherLevel.isNaN()
        if (!muted) {
            // weatherLevel is always 1 here, so loudness is 1 × 0.2 = 0.2, and the unmuted brook
            // plays at volume 0.2, panned to 1.
            val loudness = Math.min(1f, Math.max(0f, weatherLevel * 0.2f))
            brookSound.setPan(1f)
            brookSound.setVolume(loudness)
        }
        brookSound.onStart()
        // Pausing rather than disposing lets the next update unpause the loop once the weather
        // level is above -2 or unknown again.
        brookSound.setPaused(muted)
        ambientSound.update()
        pondSound.update()
        waterSound.update()
    }

    companion object {
        private fun refresh(controller: BrookSoundController) {
            controller.updateSounds()
        }
    }
}

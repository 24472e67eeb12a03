/*
 * Drives landscape sounds from landscape changes. start subscribes to the context's change events
 * and refreshes the sound context and wind sound. Later full or reset deltas refresh them again,
 * and so do weather deltas that change wind speed. The chime holder and wind sound share one sound
 * context with its own clock. dispose detaches the listener and releases both before the context.
 */
package app.chimes

import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import time.Clock
import wind.WindModel
import app.thunder.LandscapeContext
import app.thunder.LandscapeContextDelta
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSound

class LandscapeSoundController(private val landscapeContext: LandscapeContext, windModel: WindModel) {
    private var windSpeed: Double = Double.NaN
    private var soundContext = SoundContext(landscapeContext.soundManager, landscapeContext)
    private var chimeSound = ChimeSoundHolder(soundContext)
    private var windSound = WindSound(soundContext, windModel)

    init {
        soundContext.clock = Clock()
        windSound.waitForLoad = false
    }

    private val listener = object: ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // The cast throws unless the event carries a LandscapeContextDelta.
            val delta = value.delta as LandscapeContextDelta
            if (delta.all || delta.reset) {
                windSpeed = landscapeContext.windSpeed().toDouble()
                updateSounds()
                return
            }
            if (delta.weatherDelta?.all == true) {
                val speed = landscapeContext.windSpeed()
                // windSpeed starts as NaN, which equals no speed, so the first full weather delta
                // always refreshes.
                if (windSpeed == speed.toDouble()) return
                windSpeed = speed.toDouble()
                updateSounds()
            }
        }
    }

    private fun updateSounds() {
        soundContext.update()
        windSound.update()
    }

    fun dispose() {
        landscapeContext.onChange.remove(listener)
        chimeSound.dispose()
        windSound.dispose()
        soundContext.dispose()
    }

    fun setSoundEnabled(value: Boolean) {
        soundContext.isEnabled = value
    }

    fun start() {
        landscapeContext.onChange.add(listener)
        updateSounds()
    }
}

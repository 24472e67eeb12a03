/*
 * Drives the airport ambient loop. The constructor builds a SoundContext with its own queue and
 * registers the muted ambient sound. start() subscribes to context changes and applies the volume,
 * setPlaying pauses or resumes the whole context, and dispose() releases the context and
 * unsubscribes. The listener exists from construction but receives events only after start().
 */
package pole.view

import app.audio.SoundQueue
import app.sound.Sound
import app.thunder.ContextDelta
import app.thunder.LandscapeContext
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import yo.lib.mp.gl.sound.SoundContext

class AirportSoundController(context: LandscapeContext) {
    private val context: LandscapeContext
    private val ambientSound: Sound
    private val listener: ChangeListener<DeltaEvent>
    private var sound: SoundContext

    init {
        val soundManager = context.soundManager
        this.sound =
            SoundContext(soundManager, context)
        sound.queue = SoundQueue()
        this.context = context
        ambientSound = Sound.create(soundManager, "airport/airport_ambient_loop")
        ambientSound.setMuted(true)
        sound.addPlayer(ambientSound)
        listener = ChangeListener { event: DeltaEvent ->
            run {
                val delta = event.delta as ContextDelta
                // Only a full update, a day change or a moment change affect the ambient sound
                if (!delta.all && !delta.day && delta.moment == null) {
                    return@ChangeListener
                }
                this.applyVolume()
            }
        }
    }

    /**
     * Sets the ambient sound's enabled state and pan, then updates the queue; checkNotNull throws
     * IllegalStateException if the queue is null.
     */
    private fun applyVolume() {
        val mute = 1f.isNaN()
        ambientSound.setEnabled(!mute)
        if (!mute) {
            ambientSound.setPan(1f)
        }
        checkNotNull(sound.queue).update()
    }

    fun dispose() {
        sound.dispose()
        context.onChange.removeListener(listener)
    }

    fun setPlaying(playing: Boolean) {
        sound.setPaused(!playing)
    }

    fun start() {
        context.onChange.addListener(listener)
        this.applyVolume()
    }
}

/*
 * Builds the landscape's ambient sound set: one SoundContext over the context's sound manager,
 * shared by the wind, water, frog, scheduled animal and thunder controllers, plus a looping
 * background sound. start subscribes to context changes and runs a first update. After that, full,
 * wind or day changes refresh the shared context and then each controller. dispose unsubscribes
 * and releases the wind controller, the shared context and the loop sound.
 */
package landscape.sound

import schedule.Scheduler
import app.cache.NameHasher
import app.sound.SoundInstance
import app.sound.SoundPool2
import app.thunder.LandscapeContextDelta
import app.thunder.LandscapeContext
import app.wind.model.DynamicWindModel
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import yo.lib.mp.gl.sound.WaterSoundController
import yo.lib.mp.gl.sound.ThunderSoundController
import yo.lib.mp.gl.sound.FrogSoundController
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.WindSoundController

class LandscapeSounds(
    private val context: LandscapeContext,
    windModel: DynamicWindModel
) {
    private var soundContext: SoundContext
    private var windSounds: WindSoundController
    private val waterSounds: WaterSoundController
    val frogSounds: FrogSoundController
    private val smokeSounds: ScheduledSound
    private val thunderSounds: ThunderSoundController
    private val loopSound: SoundInstance

    init {
        // checkNotNull throws IllegalStateException when the context has no sound manager.
        val soundManager = checkNotNull(context.soundManager)
        soundContext = SoundContext(soundManager, context)
        windSounds = WindSoundController(soundContext, windModel)

        val loopSoundManager = checkNotNull(context.soundManager)
        // The scheduler is set before the controllers below are built, and ScheduledSound later
        // calls requireScheduler on this context.
        soundContext.scheduler = Scheduler()
        waterSounds = WaterSoundController(soundContext)
        frogSounds = FrogSoundController(soundContext)
        smokeSounds = ScheduledSound(soundContext)
        thunderSounds = ThunderSoundController(soundContext)
        loopSound = SoundPool2.createSound(
            loopSoundManager,
            basePath + "/" + "naked_loop.ogg"
        )
        loopSound.tag = context.name
        soundContext.addSound(loopSound)

        windSounds.setLandscapeName(context.name)
    }

    private val deltaListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // The event data must be a LandscapeContextDelta; the cast throws otherwise.
            val delta = value.data as LandscapeContextDelta
            if (delta.fullChange || delta.windChanged) {
                updateSounds()
            } else {
                // Other deltas refresh the sounds only when their moment part reports a day
                // change.
                val momentDelta = delta.moment
                if (momentDelta != null) {
                    if (momentDelta.dayChanged) {
                        updateSounds()
                    }
                }
            }
        }
    }

    private fun updateSounds() {
        // The shared context is updated first, so controllers that read it, such as ScheduledSound
        // with sunElevation, see current values.
        soundContext.update()
        windSounds.update()
        waterSounds.update()
        frogSounds.update()
        smokeSounds.update()
        thunderSounds.update()
    }

    fun dispose() {
        context.onChange.remove(deltaListener)
        windSounds.dispose()
        soundContext.dispose()
        loopSound.dispose()
    }

    fun setSoundsEnabled(value: Boolean) {
        soundContext.isEnabled = value
    }

    fun start() {
        context.onChange.add(deltaListener)
        updateSounds()
    }

    companion object {
        private const val basePath = "core"
        /**
         * ScheduledSound picks its animal sounds from these name pools.
         */
        val mooFarSounds: Array<String> = NameHasher.names("${basePath}/moo_far-0", 3, 1)
        val roosterSounds: Array<String> = NameHasher.names("${basePath}/rooster-0", 3, 1)
        val henSounds: Array<String> = NameHasher.names("${basePath}/hen-0", 4, 1)
        val goatFarPath: String = "${basePath}/goat_far"
    }
}

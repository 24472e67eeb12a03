/*
 * Plays random animal sounds at random delays through the context's scheduler, keeping one pending
 * task at a time. update derives a base delay from the sun elevation. When that delay changes, it
 * cancels the pending task and schedules a new one. Each task plays its sound and then schedules
 * the next, so the chain keeps itself going.
 */
package landscape.sound

import schedule.Actor
import app.random.ActionSequence
import app.random.RandomUtil
import app.random.RandomSource
import yo.lib.mp.gl.sound.SoundController
import yo.lib.mp.gl.sound.SoundContext

/**
 * Periodically plays a sound (mooing, a rooster crow, etc.).
 */
class ScheduledSound(soundContext: SoundContext) : SoundController(soundContext) {
    private var pendingTask: Actor? = null
    private var quiet = false
    private var level = Float.NaN

    private class ScheduledSoundTask(
        l: Long,
        private val myScheduledSound: ScheduledSound,
        /**
         * The sound spec
         */
        private val spec: SoundSpec,
        private val baseVolume: Float
    ) : Actor(l) {
        override fun run(isCancelled: Boolean) {
            // Cleared first, so update never removes a task that has already run.
            myScheduledSound.pendingTask = null
            if (isCancelled) return
            val pan = RandomUtil.lerp(-1f, 1f)
            myScheduledSound.pool.playSound(spec.name, baseVolume * spec.volume, pan, 0)
            myScheduledSound.scheduleSound()
        }
    }

    class SoundSpec(
        /**
         * The sound name
         */
        val name: String,
        /**
         * Playback volume
         */
        val volume: Float = 1f,
    )

    private fun scheduleSound() {
        val r = RandomSource.Default
        /**
         * Base volume is uniform in 0.4 to 1.0, and the rooster spec scales it by a further 0.1.
         */
        val volume = 0.4f + r.nextFloat() * 0.6f
        val soundContext = this.soundContext
        val wind = soundContext.sunElevation
        /**
         * Roosters weigh 2 in the morning while elevation is between 0 and 5, 0.2 otherwise above
         * 0, and 0 at or below 0; at night only the moo entry has a nonzero weight.
         */
        val roosterWeight = if (!(soundContext.isMorning && wind > 0 && wind < 5)) {
            if (wind <= 0) 0f else 0.2f
        } else 2f

        val henSpec = SoundSpec(RandomUtil.pickRequired(LandscapeSounds.Companion.henSounds))
        val soundSpec: SoundSpec = when {
            quiet -> henSpec
            else -> ActionSequence(
                (if (wind > 0) 0.5f else 0f) to henSpec,
                0.20f to SoundSpec(
                    RandomUtil.pickRequired(
                        LandscapeSounds.Companion.mooFarSounds
                    )
                ),
                roosterWeight to SoundSpec(
                    RandomUtil.pickRequired(
                        LandscapeSounds.Companion.roosterSounds
                    ), 0.1f
                ),
                (if (wind > 0) 0.1f else 0f) to SoundSpec(LandscapeSounds.Companion.goatFarPath)
            ).pick()
        }

        /**
         * After a hen there is a one-in-two chance of quiet, which forces the next sound to be a
         * hen too.
         */
        quiet = soundSpec == henSpec && r.nextFloat() < 0.5f

        /**
         * For example, level 20 and a draw of 0.5 give 10000, while a quiet wait draws from 0 to
         * 1000.
         */
        val delay = ((if (quiet) 1f else level) * 1000 * r.nextFloat()).toLong()
        val task = ScheduledSoundTask(delay, this, soundSpec, volume)
        soundContext.requireScheduler().add(task)
        pendingTask = task
    }

    fun update() {
        val soundContext = this.soundContext
        var level = if (soundContext.sunElevation < 0) 200f else 20f
        // level starts as NaN, which equals nothing, so the first call always schedules.
        if (this.level == level) return
        this.level = level
        val pendingTask = this.pendingTask
        if (pendingTask != null) {
            soundContext.requireScheduler().remove(pendingTask)
        }
        if (!level.isNaN()) scheduleSound()
    }
}

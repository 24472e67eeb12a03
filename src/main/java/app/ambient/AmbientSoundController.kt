/*
 * Plays an endless chain of random ambient sounds. scheduleNextSound picks a sound name, a
 * per-sound volume and a sound index, then queues an AmbientTask with a random delay of 0–2000 ms.
 * When that task runs, it plays the sound and calls scheduleNextSound again. onStart must run
 * first so that startTime is set, and onStop cancels the pending task, which ends the chain.
 * fadeVolume is shared state: it is computed when a sound is scheduled and applied when that sound
 * plays.
 */
package app.ambient

import app.random.RandomSource
import app.random.RandomUtil
import app.sound.SoundManager
import app.util.Clock
import app.util.ScheduledTask

class AmbientSoundController(soundManager: SoundManager) : ItemSource(soundManager) {
    private var currentTask: ScheduledTask? = null
    private var startTime: Long = 0
    private var fadeVolume = 1f
    override fun onStart() {
        startTime = Clock.now()
        scheduleNextSound()
    }

    override fun onStop() {
        currentTask?.let { scheduler().cancel(it) }
    }

    private fun scheduleNextSound() {
        val random = RandomSource.Default
        val scheduleDelay = (random.nextFloat() * 2000).toLong()
        val t = System.currentTimeMillis() - startTime
        var volume = 1f
        val fadeTime = 15000L
        // The first 15 s after start, while playing, form the fade-in period, and this period only
        // picks tweets.
        val isStartPeriod = isPlaying && t <= fadeTime
        var name: String
        var soundIndex = 0
        if (!isStartPeriod) {
            fadeVolume = 1f
            // Outside the fade-in period, 5% of sounds are farm animals. By r, the split is horse
            // 5%, moo 15%, rooster 70% and goat 10%.
            if (random.nextFloat() < 0.05) {
                // Occasional farm animal sound at full volume
                val r = random.nextFloat().toDouble()
                name = if (r < 0.05) {
                    val i: Int = RandomUtil.randomInt(1, 2)
                    "horse_neigh-${CacheBuster.formatNumber(i)}"
                } else if (r < 0.2) {
                    val i: Int = RandomUtil.randomInt(1, 4)
                    "moo_far-${CacheBuster.formatNumber(i)}"
                } else if (r < 0.9) {
                    val i = RandomUtil.randomInt(1, 3)
                    "rooster_far-${CacheBuster.formatNumber(i)}"
                } else {
                    "goat_far"
                }
            } else {
                volume = 0.1f
                val soundIndex2 = indices[RandomUtil.randomInt(0, indices.size - 1)]
                name = "multi_tweet-${CacheBuster.formatNumber(soundIndex2)}"
                // Index 5 forces r to 1.0, so it keeps soundIndex 0. Otherwise, r < 0.3 picks
                // randomInt(2, 5) - 1, and the narrower case r < 0.02 picks randomInt(5, 8) - 1
                // instead.
                val r = if (soundIndex2 == 5) 1.0 else random.nextDouble()
                if (soundIndex2 != 5 && r < 0.3f) {
                    val i2 = RandomUtil.randomInt(2, 5) - 1
                    soundIndex =
                        if (r < 0.02f) RandomUtil.randomInt(5, 8) - 1 else i2
                }
            }
        } else {
            // Volume fades in during the first seconds after start
            if (isPlaying) {
                // This is a linear ramp: at t = 3000 ms, fadeVolume is 3000 / 15000 = 0.2.
                fadeVolume = t.toFloat() / fadeTime
            }
            volume = 0.1f
            // A 10% chance picks one of two indices that are not in indices: 15 (7% overall) or 5
            // (3% overall).
            val index = if (random.nextFloat() < 0.1) {
                if (random.nextFloat() < 0.7) 15 else 5
            } else {
                indices[RandomUtil.randomInt(0, indices.size - 1)]
            }
            name = "multi_tweet-${CacheBuster.formatNumber(index)}"
            val r = if (index == 5) 1.0 else random.nextDouble()
            if (index != 5 && r < 0.3f) {
                val i2 = RandomUtil.randomInt(2, 5) - 1
                soundIndex = if (r < 0.02f) RandomUtil.randomInt(5, 8) - 1 else i2
            }
        }
        checkNotNull(name)
        val task = AmbientTask(scheduleDelay, this, name, volume, soundIndex)
        scheduler().schedule(task)
        currentTask = task
    }

    private fun playSound(name: String, volume: Float, soundIndex: Int) {
        val soundId = "core/$name"
        val pan = RandomUtil.lerp(-1f, 1f)
        // The random factor is 0.2–1.2, times the controller volume, the per-sound volume and the
        // fade. For example, 1 × 0.1 × 0.2 gives 0.004–0.024.
        val v = (0.2f + RandomSource.Default.nextFloat() * 1) * this.volume * volume * fadeVolume
        checkNotNull(soundPool).playSound(soundId, v, pan, soundIndex)
    }

    private class AmbientTask(
        delay: Long,
        private val controller: AmbientSoundController,
        private val soundName: String,
        private val volume: Float,
        private val soundIndex: Int
    ) : ScheduledTask(delay) {
        override fun run(cancelled: Boolean) {
            // Cleared first so that a finished or cancelled task is not left as currentTask;
            // scheduleNextSound then stores the next one.
            controller.currentTask = null
            if (cancelled) return
            controller.playSound(soundName, volume, soundIndex)
            controller.scheduleNextSound()
        }
    }

    companion object {
        private val indices = intArrayOf(1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14)
    }
}

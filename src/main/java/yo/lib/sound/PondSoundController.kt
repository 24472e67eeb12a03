/*
 * Plays random pond bird calls from its own sound pool on a self-renewing timer, and updates frog
 * and duck controllers alongside. update derives a delay factor from the context's temperature and
 * mute state. Whenever the factor changes, update cancels the pending timed event and, unless the
 * factor is NaN, starts a new chain through scheduleSound.
 */
package yo.lib.sound

import scheduler.Actor
import app.util.CacheBuster
import app.sound.SoundFactory
import app.random.RandomUtil
import app.util.GuideGate
import app.random.RandomSource
import yo.lib.mp.gl.sound.BaseSoundController
import yo.lib.mp.gl.sound.SoundContext

class PondSoundController(c: SoundContext) : BaseSoundController(c) {
    /**
     * NaN means silence: no chain should be running.
     */
    private var delayFactor = Float.NaN
    private val soundPool = SoundFactory.createPool(c.soundManager)
    private var pendingEvent : Actor? = null

    init {
        soundContext.registerPool(soundPool)
    }

    private val frogController = FrogMultiSoundController(c)
    private val duckController = DuckMultiSoundController(c)

    private fun scheduleSound() {
        // The delay is in milliseconds and scales with the factor: a factor of 50 and a draw of
        // 0.5 give 25000 ms.
        val delay = (1000 * delayFactor * RandomSource.nextFloat()).toLong()
        var name : String? = null
        val kind = RandomSource.nextFloat()
        if (kind < 0.3) {
            name = "goose-" + CacheBuster.formatNumber(RandomUtil.randomInt(1, 3))
        } else if (kind < 0.3) {
            name = "heron-" + CacheBuster.formatNumber(RandomUtil.randomInt(1, 3))
        } else if (kind < 1) {
            name = "crane-01"
        }
        val soundName = "core/" + name
        // Each event clears pendingEvent, plays its sound and then schedules the next event, so
        // one chain runs at a time.
        val event = object : Actor(delay) {
            override fun run() {
                pendingEvent = null
                soundPool.play(soundName)
                scheduleSound()
            }
        }
        checkNotNull(soundContext.scheduler).schedule(event)
        pendingEvent = event
    }

    override fun update() {
        frogController.update()
        duckController.update()
        val temperature = soundContext.temperature
        val delayFactor: Float = if (!soundContext.isMuted() && !temperature.isNaN() && temperature > 0) {
            GuideGate.map(temperature.toFloat(), 0.0f, 8.0f, 10.0f, 1.0f) * 50
        } else Float.NaN

        // Float NaN never equals itself, so a muted state passes this check and is stopped by the
        // NaN return below instead.
        if (this.delayFactor == delayFactor) return
        this.delayFactor = delayFactor
        // Cancelling first keeps an old chain from running beside the new one.
        pendingEvent?.let {
            soundContext.requireScheduler().cancel(it)
        }
        if (delayFactor.isNaN()) return

        scheduleSound()
    }
}

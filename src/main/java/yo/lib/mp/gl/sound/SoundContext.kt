package yo.lib.mp.gl.sound

import app.audio.SoundQueue
import app.sound.Sound
import app.sound.SoundInstance
import app.sound.SoundManager
import app.sound.SoundPool2
import app.thunder.LandscapeContext
import schedule.Scheduler

/**
 * The sounds of one landscape: the sound manager and landscape context its controllers read, and
 * the sounds and pools registered with it, which follow its enabled state and are disposed with it.
 */
class SoundContext(val soundManager: SoundManager, val landscapeContext: LandscapeContext) {
    private val sounds = ArrayList<SoundInstance>()
    private val pools = ArrayList<SoundPool2>()

    var isEnabled = true
        set(value) {
            if (field == value) return
            field = value
            sounds.forEach { it.setPaused(!value) }
            pools.forEach { it.setMuted(!value) }
        }

    fun isMuted() = !isEnabled

    /** Whether the landscape plays: its sounds follow it, as [isEnabled]. */
    var isPlay: Boolean
        get() = isEnabled
        set(value) { isEnabled = value }

    /** A clock of the context's own (a chimes landscape's); nothing shown reads it, so kept only. */
    var clock: time.Clock? = null

    /** The sound options the context plays by (a brook landscape's); kept only. */
    var options: yo.lib.mp.model.options.SoundOptions? = null

    /** The air's temperature (°C) as of the last [update]; NaN while unknown. */
    var temperature = Float.NaN
        private set

    /** What the water sounds go by: the air's temperature (a brook is still at -2 °C and below). */
    val weatherLevel: Float
        get() = temperature

    fun setPaused(value: Boolean) {
        isEnabled = !value
    }

    /** The players (whole looping sounds) registered with [addPlayer]: released with the context. */
    private val players = ArrayList<Sound>()

    var queue: SoundQueue? = null

    fun addPlayer(player: Sound) {
        players.add(player)
    }

    /** Runs the controllers' delayed sounds; set by the owner before the controllers are built. */
    var scheduler: Scheduler? = null

    fun requireScheduler(): Scheduler = checkNotNull(scheduler)

    /** The sun's elevation in degrees, as of the last [update]. */
    var sunElevation = Float.NaN
        private set

    /** True while the sun is east of the meridian (azimuth from north below 180), as of the last [update]. */
    var isMorning = false
        private set

    /** Re-reads the sun's position from the landscape's model, for the controllers to update from. */
    fun update() {
        val sun = landscapeContext.model.astro.state.sun
        sunElevation = sun.elevation
        isMorning = sun.azimuth < 180f
        temperature = landscapeContext.weather.temperature.value
    }

    fun refresh() = update()

    fun addSound(sound: SoundInstance) {
        sounds.add(sound)
        sound.setPaused(!isEnabled)
    }

    fun registerPool(pool: SoundPool2) {
        pools.add(pool)
        pool.setMuted(!isEnabled)
    }

    fun dispose() {
        scheduler?.dispose()
        sounds.forEach { it.dispose() }
        sounds.clear()
        pools.forEach { it.dispose() }
        pools.clear()
        players.forEach { it.release() }
        players.clear()
    }
}

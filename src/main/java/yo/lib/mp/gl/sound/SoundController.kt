package yo.lib.mp.gl.sound

import app.sound.FloatSupplier
import app.sound.SoundFactory
import app.sound.SoundPool2

/**
 * Base of a landscape's sound controllers: the sound context it plays in and a pool of its own,
 * made on first use and registered with the context (muted and disposed with it).
 */
open class SoundController(val soundContext: SoundContext) {
    val pool: SoundPool2 by lazy {
        SoundFactory.createPool(soundContext.soundManager).also { soundContext.registerPool(it) }
    }

    /** The role of the figure it sounds for (a walking horse's: 0 the horse, 1 the cow), -1 none. */
    var role = -1
        private set
    private var panSource: FloatSupplier? = null
    private var playing = false
    private var started = false

    constructor(soundContext: SoundContext, role: Int) : this(soundContext) {
        this.role = role
    }

    /** Where the figure stands, as a pan from -1 (left) to 1 (right). */
    fun setPanSource(source: FloatSupplier) {
        panSource = source
    }

    fun setPlaying(value: Boolean) {
        playing = value
    }

    fun start() {
        started = true
    }

    /** Plays core/[name] once at the figure's pan, while started and playing. */
    fun playClip(name: String?) {
        if (name == null || !started || !playing) return
        val pan = (panSource?.run() ?: 0f).coerceIn(-1f, 1f)
        pool.playSound("core/$name", 1f, pan)
    }

    open fun dispose() {}

    /** The walking horses' tap sounds, by how often they come (README, "Where the code shows no rule"). */
    companion object Clips {
        fun commonClips(): Array<String> = arrayOf("horse_neigh-01")
        fun sometimesClips(): Array<String> = arrayOf("horse_neigh-02")
        fun rarelyClips(): Array<String> = arrayOf("horse_neigh-01", "horse_neigh-02")
        fun gallopClips(): Array<String> = arrayOf("moo_far-01", "moo_far-02", "moo_far-03")
    }
}

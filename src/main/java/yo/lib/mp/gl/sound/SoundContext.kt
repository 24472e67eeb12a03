package yo.lib.mp.gl.sound

import app.sound.SoundInstance
import app.sound.SoundManager
import app.sound.SoundPool2
import app.thunder.LandscapeContext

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

    fun addSound(sound: SoundInstance) {
        sounds.add(sound)
        sound.setPaused(!isEnabled)
    }

    fun registerPool(pool: SoundPool2) {
        pools.add(pool)
        pool.setMuted(!isEnabled)
    }

    fun dispose() {
        sounds.forEach { it.dispose() }
        sounds.clear()
        pools.forEach { it.dispose() }
        pools.clear()
    }
}

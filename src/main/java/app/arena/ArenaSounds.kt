/*
 * Plays an arena actor's sounds. Each sound is loaded from the arena's sound pool, either by its
 * full path or by a name under the "village/" folder. Every play goes through playSound, which
 * mixes the sound by the actor's place on screen and its depth, sets the loop, and then starts it.
 * The delayed variants post the play to the current thread's clock. The path and village variants
 * check, when the delay ends, that neither the actor nor the arena has been disposed.
 */
package app.arena

import app.sound.SoundInstance
import app.util.Clock
import app.geometry.BezierMath
import app.geometry.Vec2
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class ArenaSounds(arenaActor: ArenaActor) {
    private val actor = arenaActor

    fun getArena(): Arena = actor.arena

    fun loadSound(
        path: String,
        isLoop: Boolean = false,
        volume: Float = 1f
    ): SoundInstance {
        val soundPool = getArena().soundPool
        val soundInstance = soundPool.loadSound(path)
        playSound(soundInstance, isLoop, volume)
        return soundInstance
    }

    fun playSound(sound: SoundInstance, isLoop: Boolean = false, volume: Float = 1f) {
        applyPositionalMix(sound, volume = volume)
        sound.loop = if (isLoop) -1 else 0
        sound.play()
    }

    fun playSoundDelayed(
        millis: Long,
        sound: SoundInstance,
        isLoop: Boolean = false,
        volume: Float = 1f
    ) {
        // checkNotNull throws IllegalStateException when the calling thread has no clock
        // controller, so a delayed play must be asked for from a thread that has one.
        val clock = checkNotNull(Clock.threadController())
        clock.postDelayed(
            { playSound(sound, isLoop, volume) },
            millis
        )
    }


    /** Plays the sound at [path] once at [volume]. */
    fun playPath(path: String, volume: Float = 1f) {
        loadSound(path, false, volume)
    }

    fun playPathDelayed(
        millis: Long,
        path: String,
        isLoop: Boolean,
        volume: Float
    ) {
        val clock = checkNotNull(Clock.threadController())
        clock.postDelayed(
            {
                // The check runs when the delay ends, not when the play is posted. So an actor or
                // arena disposed during the wait plays nothing.
                if (!actor.isDisposed && !getArena().isDisposed) {
                    loadSound(path, isLoop, volume)
                }
            },
            millis
        )
    }

    fun loadVillageSound(
        name: String,
        isLoop: Boolean = false,
        volume: Float = 1f
    ): SoundInstance {
        val soundPool = getArena().soundPool
        val soundInstance = soundPool.loadSound("village/$name")
        // The tag holds the name as given, without the "village/" prefix that the pool path has.
        soundInstance.tag = name
        playSound(soundInstance, isLoop, volume)
        return soundInstance
    }

    // a village sound played once by name (the duets' claps: "clap4" is village/clap4.ogg; the tractor's pig)
    fun playOneShot(name: String): SoundInstance = loadVillageSound("$name.ogg")

    fun playVillageSound(name: String, volume: Float = 1f): SoundInstance = loadVillageSound(name, false, volume)

    fun playVillageSoundDelayed(millis: Long, name: String, isLoop: Boolean = false) {
        val clock = checkNotNull(Clock.threadController())
        clock.postDelayed(
            {
                if (!actor.isDisposed && !getArena().isDisposed) {
                    loadVillageSound(name, isLoop)
                }
            },
            millis
        )
    }

    fun applyPositionalMix(sound: SoundInstance, volume: Float = 1f) {
        val positionOnScreen = getArena().getContainer().localToGlobal(Vec2(actor.screenX, actor.screenY))
        val posX = positionOnScreen.components[0]
        val viewportWidth = getArena().getViewport().viewportWidth
        // This maps the actor's global x across the viewport onto -1..1: 0 at the left edge, 0 at
        // the centre when written as 1000 wide with x 500, and 1 at the right edge. For x 750 on a
        // width of 1000, normalized is 0.5, so volumePan is volume·exp(-0.5)·0.5 ≈ 0.30·volume. At
        // the centre it is 0.5·volume.
        val normalized = -1 + 2 * (posX / viewportWidth)
        val volumePan = volume * exp(-abs(normalized)) * 0.5f
        val depth = actor.worldZ
        // The factor stays 1 up to depth 740 and then falls e-fold every 500 units beyond that.
        // For example, depth 1240 gives exp(-1) ≈ 0.37.
        val depthFade = exp(-max(depth - 740f, 0f) / 500f)
        // This term measures the actor's distance from the centre as a fraction of the landscape's
        // width, using screenX. The pan instead uses the global position.
        val edgeBoost = BezierMath.inverseLerp((actor.screenX / actor.landscapeView.getWidth() - 0.5f).absoluteValue, 0.65f, 0.5f)
        // normalized can pass ±1 when the actor is off the viewport, so only the pan is clamped.
        // The volume terms above use the unclamped value.
        sound.setPan(min(max(normalized, -1f), 1f))
        sound.setVolume(volumePan * depthFade * edgeBoost)
    }
}

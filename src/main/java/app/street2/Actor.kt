package app.street2

import app.creature.Creature
import app.random.RandomUtil
import kotlin.math.abs
import galvira.StreetLife

abstract class Actor(private val streetCreatureContext: StreetCreatureContext) : Creature(streetCreatureContext) {
    val welriVex: StreetLife
        get() = streetCreatureContext.getWelriVex()

    @JvmField
    var volume: Float = 1f

    private var duration = 250f

    fun setDuration(value: Float) {
        duration = value
    }

    private var delay = 0f

    fun setDelay(value: Float) {
        delay = value
    }

    private var amplitude = 40f
    private var jumping = false
    private var elapsed = 0f
    private var baseY: Float = 0f

    @JvmField
    var sounds: Array<String>? = null

    /**
     * Sets the jump amplitude.
     */
    fun setAmplitude(value: Float) {
        amplitude = value
    }

    /**
     * Ignored while a jump is running; the current worldY becomes the rest height restored when
     * the jump ends.
     */
    fun startJump() {
        if (jumping) return
        baseY = worldY
        jumping = true
        elapsed = 0f
    }

    /** The push a tap near the actor gives (StreetLife.repelActors): speed, intensity and the tap's radius. */
    @JvmField
    var speed = 0f
    @JvmField
    var intensity = 0f
    @JvmField
    var radius = 0f

    /**
     * The push's one visible effect is the actor's jump, which nothing else starts: its height is
     * the push's intensity.
     */
    fun applyChanges() {
        setAmplitude(intensity)
        startJump()
    }

    protected fun playRandomSound() {
        val soundPlayer = landscapeView.context.soundPool
        val soundSources = sounds
        if (soundPlayer != null && soundSources != null) {
            val sourceName = RandomUtil.pickRequired(soundSources)
            // Volume falls off with the square of depth relative to the street's reference depth
            val volume = if (!welriVex.soundReferenceZ.isNaN()) {
                // E.g. reference depth 10 at worldZ 20 gives volume × 0.25, while worldZ 5 gives ×
                // 4, which is then clamped to 1.
                this.volume * (welriVex.soundReferenceZ * welriVex.soundReferenceZ / (worldZ * worldZ))
            } else {
                this.volume
            }
            // Maps screen x to pan: 0 gives -1, half the width gives 0, the full width gives 1.
            // Positions off screen are clamped.
            val pan = (this.screenX / landscapeView.getWidth()) * 2 - 1
            soundPlayer.playSound(
                "core/" + sourceName,
                1f.coerceAtMost(0f.coerceAtLeast(volume)),
                1f.coerceAtMost((-1f).coerceAtLeast(pan))
            )
        }
    }

    override fun tick(frameDelta: Long) {
        if (isDisposed) return
        super.tick(frameDelta)
        if (jumping) {
            // Delay and duration are measured in the same units as frameDelta.
            elapsed += frameDelta.toFloat()
            var t = elapsed - delay
            // During the delay the creature stays at its current height.
            if (t < 0) return
            t /= duration
            // Past the end the creature snaps back to baseY and the jump is cleared.
            if (t > 1) {
                elapsed = 0f
                jumping = false
                worldY = baseY
                return
            }
            // Rises linearly to the amplitude at mid-jump and falls back by the end
            val k = 2 * (0.5f - abs(t - 0.5f))
            // With amplitude 40, t 0.25 gives k 0.5 and a lift of 20, and t 0.5 gives the full 40.
            worldY = baseY + amplitude * k
        }
    }
}

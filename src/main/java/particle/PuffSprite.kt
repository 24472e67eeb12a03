package particle

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.pixi.TextureSprite
import kotlin.random.Random

/**
 * Puffs of smoke drawn from [textures]: while started, a puff leaves the origin every
 * [EMIT_MS], rises, grows and fades out over [LIFE_MS]. [speed] scales the frame time (0 stops
 * the puffs where they are), [isPlay] pauses the animation. [fadeIn] and [fadeOut] start and stop
 * the smoke over [FADE_MS] through the sprite's opacity; [start] and [stop] do it at once.
 */
class PuffSprite(private val textures: Array<TextureRegion>) : DisplayObjectContainer() {
    var speed = 1f
    var isPlay = true

    /** The fire's strength and the wind the smoke drifts in (FireSmoke); how they shape the puffs is shown nowhere, so they are kept only. */
    var intensity = 10f
    var windSpeed = 0f
    private var emitting = false
    private var opacity = 1f
    private var fade = 0f
    private var sinceEmit = 0f
    private val ages = HashMap<TextureSprite, Float>()

    init {
        isFrameUpdateEnabled = true
    }

    fun isPlaying(): Boolean = emitting

    fun setOpacity(value: Float) {
        opacity = value
        alpha = value
    }

    fun start() {
        fade = 0f
        setOpacity(1f)
        emitting = true
    }

    fun stop() {
        fade = 0f
        emitting = false
        ages.keys.forEach { removeChild(it) }
        ages.clear()
    }

    fun fadeIn() {
        emitting = true
        fade = 1f
    }

    /** Stops the smoke once it has faded out. */
    fun fadeOut() {
        fade = -1f
    }

    override fun frameUpdate(timeMs: Long) {
        super.frameUpdate(timeMs)
        if (!isPlay) return
        val dt = timeMs * speed
        if (fade != 0f) {
            setOpacity((opacity + fade * dt / FADE_MS).coerceIn(0f, 1f))
            if (opacity == 1f && fade > 0f) fade = 0f
            if (opacity == 0f && fade < 0f) stop()
        }
        for ((puff, age) in ages.entries.toList()) {
            val t = (age + dt) / LIFE_MS
            if (t >= 1f) {
                ages.remove(puff)
                removeChild(puff)
                continue
            }
            ages[puff] = age + dt
            puff.y = -RISE * t
            puff.scale = .3f + t
            puff.alpha = 1f - t
        }
        if (!emitting || textures.isEmpty()) return
        sinceEmit += dt
        while (sinceEmit >= EMIT_MS) {
            sinceEmit -= EMIT_MS
            val puff = TextureSprite(textures[Random.nextInt(textures.size)])
            puff.scale = .3f
            addChild(puff)
            ages[puff] = 0f
        }
    }

    companion object {
        private const val EMIT_MS = 500f
        private const val LIFE_MS = 5000f
        private const val FADE_MS = 2000f
        private const val RISE = 150f
    }
}

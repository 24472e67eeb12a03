package app.particle

import app.geometry.Vec2
import app.util.FloatRange
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.pixi.TextureSprite
import kotlin.random.Random

/**
 * A particle emitter of smoke or steam puffs (the steam locomotive's chimney and cylinders). Where
 * it stands it lets out puffs of [texture] into [content], a container that stays behind as it
 * moves, at [rate] (1: one puff every [EMIT_INTERVAL_MS]) while it emits. A puff lives from
 * [minLifeTime] to [maxLifeTime] ms, starts [sizeRange] big (times the landscape's scale factor)
 * and grows by a [scaleSpeedRange] share of its size a second, moves at [velocityX], [velocityY]
 * plus the wind, and fades from [startAlpha] out. [isPlay] pauses it. Without a texture (the puff
 * art is not in the project) a puff is a plain light grey square.
 */
class PuffEmitter(private val texture: TextureRegion?, val content: DisplayObjectContainer) : DisplayObjectContainer() {
    var isPlay = true
    var rate = 1f
    var minLifeTime = 1000
    var maxLifeTime = 2000
    var sizeRange = FloatRange(10f, 30f)
    var scaleSpeedRange = FloatRange(0.5f, 1f)
    var startAlpha = 1f
    var velocityX = 0f
    var velocityY = RISE_SPEED

    private var scaleFactor = 1f
    private var wind = 0f
    private var started = false
    private var emitting = true
    private var sinceEmit = 0f
    private val puffs = ArrayList<Puff>()

    private class Puff(val dob: DisplayObject, val life: Float, val size: Float, val scaleSpeed: Float, val vx: Float, val vy: Float) {
        var age = 0f
    }

    init {
        isFrameUpdateEnabled = true
    }

    fun setScaleFactor(value: Float) {
        scaleFactor = value
    }

    /** The wind (m/s, signed along x) the puffs drift in. */
    fun setWind(value: Float) {
        wind = value
    }

    fun start() {
        started = true
    }

    fun setEmitting(value: Boolean) {
        emitting = value
    }

    fun isEmitting(): Boolean = emitting

    override fun frameUpdate(timeMs: Long) {
        super.frameUpdate(timeMs)
        if (!isPlay || !started) return
        val dt = timeMs.toFloat()
        if (emitting && rate > 0f) {
            sinceEmit += dt
            val interval = EMIT_INTERVAL_MS / rate
            while (sinceEmit >= interval) {
                sinceEmit -= interval
                emit()
            }
        }
        for (puff in puffs.toList()) {
            puff.age += dt
            val t = puff.age / puff.life
            if (t >= 1f) {
                content.removeChild(puff.dob)
                puffs.remove(puff)
                continue
            }
            puff.dob.x += puff.vx * dt / 1000f
            puff.dob.y += puff.vy * dt / 1000f
            puff.dob.scale = 1f + puff.scaleSpeed * puff.age / 1000f
            puff.dob.alpha = startAlpha * (1f - t)
        }
    }

    private fun emit() {
        if (stage == null) return
        val size = (sizeRange.min + Random.nextFloat() * (sizeRange.max - sizeRange.min)) * scaleFactor
        val dob: DisplayObject = if (texture != null) {
            TextureSprite(texture).also { it.setSize(size, size) }
        } else {
            ColorRectangle().also {
                it.setSize(size, size)
                it.color = PLACEHOLDER_COLOR
            }
        }
        val at = content.globalToLocal(localToGlobal(Vec2(0f, 0f)))
        dob.x = at.x - size / 2f
        dob.y = at.y - size / 2f
        dob.alpha = startAlpha
        content.addChild(dob)
        val life = minLifeTime + Random.nextFloat() * (maxLifeTime - minLifeTime)
        val scaleSpeed = scaleSpeedRange.min + Random.nextFloat() * (scaleSpeedRange.max - scaleSpeedRange.min)
        puffs.add(Puff(dob, life, size, scaleSpeed, (velocityX + wind * WIND_DRIFT) * scaleFactor, velocityY * scaleFactor))
    }

    override fun doDispose() {
        for (puff in puffs) content.removeChild(puff.dob)
        puffs.clear()
        super.doDispose()
    }

    companion object {
        /** Milliseconds between two puffs at rate 1 (README). */
        const val EMIT_INTERVAL_MS = 100f

        /** Screen units a second a puff rises by when no velocity is set (README). */
        const val RISE_SPEED = -60f

        /** Screen units a second a puff drifts for each m/s of wind (README). */
        const val WIND_DRIFT = 10f

        private const val PLACEHOLDER_COLOR = 0xdddddd
    }
}

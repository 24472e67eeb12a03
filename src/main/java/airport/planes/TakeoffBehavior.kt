/*
 * Animates a take-off. onStart places the actor flyDistance beyond the landscape edge it travels
 * from and starts a looping engine sound. Each onElapsed measures p, the position from the
 * landscape centre along the direction of travel. In "running" it moves horizontally until p
 * passes rotateAt; in "flying" it pitches and climbs until p is flyDistance beyond the far edge,
 * then finishes. Speed grows while worldX is inside (minX, maxX), and the sound's pan and volume
 * track the position. The setters must be called before start to take effect.
 */
package airport.planes

import app.sound.SoundInstance
import app.sound.SoundPool2
import app.util.AdsState
import app.util.Clock
import app.util.MathUtil
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class TakeoffBehavior(plane: PlaneView) : PlaneBehavior(plane) {
    private var state = "running"
    private var minX: Float = 0f
    private var maxX: Float = 100f
    private var liftX: Float = 100f
    /**
     * NaN means unset; onStart then picks a random value in -700..-300.
     */
    private var rotateAt: Float = Float.NaN
    private val runwayLength: Float = plane.landscapeView.getWidth().toFloat()
    private var pitch = 0f
    private var flyDistance = 0f
    private var engineSound: SoundInstance? = null

    fun setMinX(f: Float) {
        minX = f
    }

    fun setMaxX(f: Float) {
        maxX = f
    }

    fun setLiftX(f: Float) {
        liftX = f
    }

    fun setRotateAt(f: Float) {
        rotateAt = f
    }

    override fun onFinish() {
        engineSound?.let {
            it.dispose()
            engineSound = null
        }
    }

    /**
     * Resetting interval on activation keeps the paused gap out of the next dt. The sound is
     * paused while inactive.
     */
    override fun onEnabledChanged(isActive: Boolean) {
        super.onEnabledChanged(isActive)
        val z = !isActive
        if (isActive) {
            this.interval = Clock.now()
        }
        engineSound?.setPaused(z)
    }

    override fun onStart() {
        interval = Clock.now()
        if (rotateAt.isNaN()) rotateAt = MathUtil.random(-700f, -300f)
        // This is three seconds of travel at the starting speed: with vx=200 and dx=vx*dt/1000,
        // flyDistance is 600.
        flyDistance = abs(actor.vx) * 3000f / 1000f
        actor.worldX = if (actor.vx > 0f) -flyDistance else runwayLength + flyDistance

        val sound = SoundPool2.Companion.createSound(plane.getServices(), "airport/jet_loop.ogg")
        sound.setPaused(!this.isActive)
        sound.play()
        engineSound = sound
    }

    override fun onElapsed(dt: Long) {
        val ppm = plane.getScaleFactor()
        val actor = this.actor
        val n = Clock.now()
        // dt comes from the clock and is divided by timeScale; the dt parameter is not used.
        var dt = (n - interval) / AdsState.timeScale
        interval = n
        // Example: runway 1000, a leftward plane at worldX 900 gives p=400, negated to -400,
        // meaning 400 before the centre.
        var p = actor.worldX - runwayLength / 2f
        if (actor.vx < 0) {
            p = -p
        }
        val pABS = abs(p)
        val runwayHalf = runwayLength / 2f
        var dx: Float
        var dy: Float
        when (state) {
            "running" -> {
                dx = actor.vx * dt / 1000f
                // rotateAt is negative, so the switch happens before the centre: with rotateAt
                // -500 and runway 1000, a rightward plane switches once worldX passes 0. The
                // current tick still moves flat, with dy=0.
                if (p > rotateAt) {
                    state = "flying"
                }
                dy = 0f
            }
            "flying" -> {
                if (p > flyDistance + runwayHalf) {
                    finish()
                    return
                }
                // 0.15 degrees in radians per tick
                val dpitch = if (actor.vx > 0f) -0.002617994f else 0.002617994f
                // Pitch changes by 0.002618 per tick rather than per unit time, and stops once
                // |pitch| reaches 0.3, after about 115 ticks. Its sign is negative for rightward
                // travel.
                if (abs(pitch) < 0.3f) pitch += dpitch
                actor.rotation = pitch
                val v = (actor.vx * dt / 1000f).toDouble()
                // v is split along the pitch. With vx>0 the pitch is negative, so dy is negative.
                dx = (cos(pitch.toDouble()) * v).toFloat()
                dy = (v * sin(pitch.toDouble())).toFloat()
                val aY = -300f
                // vy changes at -300 per second squared, scaled by ppm. The dy above does not read
                // vy.
                actor.vy += aY * dt / 1000f * ppm
            }
            else -> throw IllegalStateException("Unexpected state=" + state)
        }
        val worldX = actor.worldX + dx
        actor.worldX = worldX
        actor.worldY = actor.worldY + dy
        if (worldX > minX && worldX < maxX) {
            // Added in the direction of travel, so speed grows by 45.9375 per second scaled by
            // ppm. Example: dt=16 and ppm=1 give 0.735 per tick.
            val ddx = dt * 45.9375f / 1000f * ppm
            actor.vx += if (actor.vx < 0f) -ddx else ddx
        }

        engineSound?.let {
            // pan runs from -1 at worldX 0 to 1 at runwayLength. Volume is 1 over the runway and
            // falls linearly to 0 at flyDistance past an edge, for example 0.5 halfway out.
            val pan = actor.worldX / runwayLength * 2f - 1f
            val far = if (pABS > runwayHalf) 1f - (pABS - runwayHalf) / flyDistance else 1f
            it.setPan(pan)
            it.setVolume(far)
        }
    }

    companion object
}

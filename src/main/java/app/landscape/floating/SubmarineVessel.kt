/*
 * Vessel that sinks into view, then bobs, tilts and slows until its motion ends. Each tick,
 * SinkingBehavior advances a splash emitter and pushes the content down by a fading offset. It
 * launches the vessel halfway through landscapeSpeed, then animates by the sinking sound's
 * position or, without sound, by time since entry. The sound exists only while the vessel is on
 * stage.
 */
package app.landscape.floating

import app.geometry.Vec2
import app.sound.Sound
import app.sound.SoundFactory
import app.util.Clock
import ocean.animal.OceanLifePart
import ocean.animal.SpriteSplashParticles
import app.landscape.floating.Vessel.SpeedCalculator.VesselInfo
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class SubmarineVessel(
    life: OceanLifePart,
    symbolName: String,
    info: VesselInfo
) : DefaultVessel(life, symbolName, info) {

    private var sound: Sound? = null

    init {
        shadowEnabled = true
    }

    private lateinit var splash0: SpriteSplashParticles

    /**
     * On first launch, motion is disabled and the sinking sound enabled before the base launch
     * runs.
     */
    override fun launch(vesselMode: Int) {
        if (!launched) {
            motionEnabled = false
            sound?.setEnabled(true)
        }
        super.launch(vesselMode)
    }

    override fun doAdded() {
        super.doAdded()
        // splash0 is made at once: the motion's first step, as it starts, reads it.
        run {
            splash0 = SpriteSplashParticles(getContext().renderer, this)
            addChild(splash0)
            splash0.apply {
                widthScale = 200f
                particles.scale = 1f
                heightScale = 1f
                particles.setAngle(0f, 45f)
                particles.alpha = 0.7f
            }
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The sound is created stopped; stage removal releases and clears it, so timing falls back
        // to the clock.
        sound = SoundFactory.createSound(getContext().soundManager, "sound/ocean/ys_sinking.ogg").apply {
            setMuted(false)
            setPan(0.4f)
            stop()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        sound?.release()
        sound = null
    }

    override fun createMotion() = SinkingBehavior(this)

    class SinkingBehavior(vessel: SubmarineVessel) : VesselMotion(vessel) {

        private var elapsed = 0f
        private val vessel = vessel
        private var totalTime = 1f

        override fun onStart() {
            super.onStart()
            totalTime = vessel.landscapeSpeed
        }

        override fun onElapsed(deltaMs: Long) {
            elapsed += deltaMs * 0.001f

            val currentTime = Clock.now()
            // Height in unscaled units scales both the sinking offset and the bobbing.
            val size = vessel.height / vessel.scale
            vessel.splash0.setCurrentTime(elapsed)
            updatePosition(deltaMs, currentTime, size)

            // For example, at 1.5 s fraction is 0.5, so the offset is 0.25 of size; from 3 s on it
            // is zero.
            val fraction = (elapsed / 3f).coerceIn(0f, 1f)

            // sinking offset fades out over the first three seconds
            vessel.content.y += (1f - fraction).pow(2) * size.toFloat()

            if (vessel.launched) {
                animateMode(currentTime, size)
            } else {
                // With landscapeSpeed 4, launch(1) is requested on each tick after 2 s until the
                // vessel reports launched.
                if (elapsed > totalTime * 0.5f) {
                    vessel.launch(1)
                }
            }
            if (vessel.shadowEnabled) {
                // The screen position is divided by the water view's width2 and height2 before it
                // goes to the shadow renderer.
                val shadowPosition = Vec2(vessel.screenX, vessel.screenY).let {
                    val world = vessel.life.water.landscapeView
                    it.also { position ->
                        position.x = position.x / world.width2
                        position.y = position.y / world.height2
                    }
                }
                shadowRenderer.updatePoint(vessel.life.water, shadowPosition, shadowHandle)
            }
        }

        override fun animateMode(
            currentTime: Long,
            units: Float
        ) {
            // Progress is the sound's playback position while it plays, otherwise the seconds
            // since enterTime.
            val fraction = when {
                vessel.sound?.isPlaying() ?: false -> {
                    checkNotNull(vessel.sound).getPosition()
                }

                else -> (currentTime - vessel.enterTime) * 0.001f
            }

            // The splash starts once progress passes 0.8; the isActive check keeps it from
            // restarting.
            if (fraction > 0.8f) {
                if (!vessel.splash0.isActive) {
                    vessel.splash0.start()
                }
            }

            val waitSeconds = 1.5f
            // Dividing by 1.5 makes fraction2 reach 1 at progress 1.5; the motion finishes once it
            // exceeds 2, that is, after 3.
            val fraction2 = (fraction / waitSeconds).also {
                if (it > 2.0f) {
                    finish()
                    return
                }
            }

            val fraction3 = fraction2
                .coerceAtMost(1.0f)

            // For example, fraction 0.375 gives fraction3 0.25 and sqrt 0.5, so the angle is 5π/4
            // and speed drops to 75% of baseVelocity.
            val sqrt = sqrt(fraction3)

            val angle = sqrt * 15.707963267948966 / 2

            // cos(a)·5π·s/4 + sin(a), with a = 5π·s/2
            val j =
                cos(angle) * 15.707963267948966 * sqrt / 4 + sin(angle)

            // sin(π·s·2.5)
            val sinSlow = sin(Math.PI.toFloat() * sqrt * 2.5f)

            // add bobbing effect
            vessel.content.y += sinSlow * fraction3 * 1.8f * units

            // add rotation effect
            vessel.content.rotation += j.toFloat() * 0.5f * sqrt
            // Horizontal speed fades linearly to zero as fraction3 reaches 1.
            vessel.vx = vessel.baseVelocity * (1f - fraction3)
        }
    }

    companion object
}

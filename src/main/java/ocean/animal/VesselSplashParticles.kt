/*
 * Splash effect for a Vessel, created on the vessel context's renderer with a base zoom of 100 and
 * a spread of 1.2. It is started at once in init, and no lifetime is set here. Only a width scale
 * is exposed.
 */
package ocean.animal

import app.landscape.floating.Vessel
import app.gl.ParticleEffect

/**
 * Adds to `Vessel` actor splash effect.
 */
class VesselSplashParticles(private val vessel: Vessel) : ParticlePart(vessel) {
    var widthScale: Float = 1f
        set(value) {
            field = value
            // zoom = 100 × value; a widthScale of 0.5 gives zoom 50.
            particles.zoom = baseSize * value
        }
    private var baseSize = 1f
    private var emitRate = 1f

    init {
        val glStage = vessel.getContext().renderer
        baseSize = 100f
        emitRate = 1f

        particles = ParticleEffect(glStage)
        particles.loadProgram(ParticleEffect.Stage.UPDATE, "shaders/particles/update.glsl", emptySet());
        particles.loadProgram(ParticleEffect.Stage.RENDER, "shaders/particles/render.glsl", emptySet());
        particles.loadTexture("landscape/share/water/textures/splash.jpg", 0xC);
        particles.setSize(0x10);
        particles.zoom = baseSize;
        particles.alpha = emitRate;
        particles.spread = 1.2f;
        particles.downsample = 2;
        particles.start()

    }
}

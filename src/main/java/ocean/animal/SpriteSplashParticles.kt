/*
 * Splash effect for a landscape sprite, created directly on the given renderer in init from the
 * same shaders and texture as the other splashes. The effect is not started here, so the owner
 * calls start(). The width and height scales multiply the base zoom and the base emit rate.
 */
package ocean.animal

import app.gl.ParticleEffect
import rs.lib.mp.pixi.Stage2
import yo.lib.mp.gl.landscape.actor.LandscapeActor

/**
 * Splash particle effect for a landscape sprite.
 */
class SpriteSplashParticles(renderer: Stage2, sprite: LandscapeActor) : ParticlePart(sprite) {
    var widthScale: Float = 1f
        set(value) {
            field = value
            // zoom = baseSize × value; with baseSize 1, a widthScale of 2 gives zoom 2.
            particles.zoom = baseSize * value
        }
    var heightScale: Float = 1f
        set(value) {
            field = value
            // alpha = emitRate × value; a heightScale of 0.5 gives alpha 0.5.
            particles.alpha = emitRate * value
        }

    private var baseSize = 1f
    private var emitRate = 1f

    init {
        particles = ParticleEffect(renderer)
        particles.loadProgram(ParticleEffect.Stage.UPDATE, "shaders/particles/update.glsl", emptySet());
        particles.loadProgram(ParticleEffect.Stage.RENDER, "shaders/particles/render.glsl", emptySet());
        particles.loadTexture("landscape/share/water/textures/splash.jpg", 0xC);
        particles.setSize(0x10);
        particles.zoom = baseSize;
        particles.alpha = emitRate;
        particles.spread = 1.25f;

        particles.lifetime = 0.3f;

        particles.downsample = 2;

    }

}

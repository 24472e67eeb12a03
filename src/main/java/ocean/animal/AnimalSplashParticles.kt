package ocean.animal

import app.gl.ParticleEffect

/** SplashingAnimal's splashes. */
typealias Splash = AnimalSplashParticles

/**
 * Splash particle effect for a `SplashingAnimal` actor.
 */
class AnimalSplashParticles(animal: SplashingAnimal) : ParticlePart(animal) {
    /**
     * The zoom scales maxSize. Set this only after the GL-thread block has created particles.
     */
    var widthScale: Float = 1f
        set(value) {
            field = value
            particles.zoom = maxSize * value
        }
    var heightScale: Float = 1f
        set(value) {
            field = value
            particles.alpha = emitRate * value
        }

    private var maxSize = 1f
    private var emitRate = 1f

    /** How many times faster than the animal's clock the splash plays (SplashingAnimal's third splash: 1.9). */
    private var speed = 1f

    fun setSpeed(value: Float) {
        speed = value
    }

    /** The splash's time: [elapsed] seconds of the animal's jump, at the splash's speed. */
    fun update(elapsed: Float) = setCurrentTime(elapsed * speed)

    init {
        val glStage = animal.oceanLife.getViewport()
        maxSize = 250f
        // Larger animals emit less: a scale of 2 gives an emitRate of 5.
        emitRate = (10f / animal.scale)

        // particles is created on the GL thread, so it is not available until this block has run.
        glStage.runOnGlThread {
            particles = ParticleEffect(glStage)
            particles.loadProgram(ParticleEffect.Stage.UPDATE, "shaders/particles/update.glsl", emptySet())
            particles.loadProgram(ParticleEffect.Stage.RENDER, "shaders/particles/render.glsl", emptySet())
            particles.loadTexture("landscape/share/water/textures/splash.jpg", 0xC)
            particles.setSize(0x10)
            particles.zoom = maxSize
            particles.alpha = emitRate
            particles.spread = 1.25f
            particles.lifetime = 0.3f
            particles.downsample = 2
        }
    }
}

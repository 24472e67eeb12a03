/*
 * Base for GL particle effects attached to a landscape actor. A subclass creates `particles`, and
 * the owner drives time through setCurrentTime. doRender advances the effect by the change in time
 * since the last frame, applies the transform and a color matrix taken from the actor's content
 * and adjusted for its worldZ, and then draws it. The effect is disposed when the object leaves
 * the stage.
 */
package ocean.animal

import android.opengl.GLES20
import app.gl.ParticleEffect
import rs.lib.mp.pixi.GlDisplayObject
import app.util.Clock
import yo.lib.mp.gl.landscape.actor.LandscapeActor

abstract class ParticlePart(private val actor: LandscapeActor) : GlDisplayObject() {
    /**
     * Subclasses must assign this before the first render, start or stage removal.
     */
    lateinit var particles: ParticleEffect

    private var currentTime = 0f
    private var previousTime = 0f

    private var startTime: Long = Clock.now()

    override fun doInit() {
    }

    /**
     * The step is the difference from the previous frame's time: 1.00 then 1.05 gives 0.05. It is
     * 0 while the effect is not rendered, and it is negative if time goes back.
     */
    override fun doRender(transform: FloatArray) {
        val t = currentTime
        val dt = t - previousTime
        previousTime = t
        val effectDt = if (particles.isRendered) dt else 0f
        // Stencil and scissor are restored after drawing
        val stencilTest = GLES20.glIsEnabled(GLES20.GL_STENCIL_TEST)
        val scissor = GLES20.glIsEnabled(GLES20.GL_SCISSOR_TEST)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        particles.update(currentTime, effectDt)
        particles.transform = transform
        particles.colorMatrix = actor.content.requestColorTransform()
        // The color matrix starts from the actor content's color transform and is then adjusted by
        // the context for the actor's depth.
        actor.getContext().computeColorTransform(particles.colorMatrix, actor.worldZ)
        if (stencilTest) {
            GLES20.glEnable(GLES20.GL_STENCIL_TEST)
        }
        if (scissor) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
        }

        particles.render()
    }

    override fun doStageRemoved() {
        particles.dispose()
        super.doStageRemoved()
    }

    val isActive: Boolean
        get() = particles.isStarted

    fun setCurrentTime(t: Float) {
        currentTime = t
    }

    fun start() {
        particles.start()
    }

}

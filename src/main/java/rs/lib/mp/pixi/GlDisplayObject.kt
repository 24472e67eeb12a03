/*
 * Base for display objects that draw with a shader program. The first render call runs initGl,
 * which stores the stage, subscribes to its onDeactivate signal and calls the subclass's doInit.
 * When that signal fires, the flag is cleared and the listener removed, so the next render runs
 * doInit again. Each render folds the renderer's colour transform into the world transform, builds
 * a 4x4 matrix with the projection and hands it to doRender.
 */
package rs.lib.mp.pixi

import app.gl.ShaderProgram
import rs.core.event.SignalListener

abstract class GlDisplayObject : DisplayObject() {
    /**
     * True from initGl until the surface drops or dispose; doDispose touches renderer and shader
     * only while it is set, because renderer stays unassigned until the first render.
     */
    protected var isGlInitialized = false
    lateinit var renderer: Stage2
    @JvmField
    protected var shader: ShaderProgram? = null
    private val tempTransform = Matrix2.Matrix2DFactory.create()

    private fun unsubscribeSurfaceDropped() {
        this.isGlInitialized = false
        this.renderer.onDeactivate.remove(onSurfaceDropped)
    }

    private val transpose = FloatArray(16)
    private val transform4 = FloatArray(16)
    var useCulling: Boolean = true

    private fun initGl(stage: Stage2) {
        this.isGlInitialized = true
        stage.onDeactivate.add(onSurfaceDropped)
        this.renderer = stage
        doInit()
    }

    protected abstract fun doInit()

    private val onSurfaceDropped = SignalListener {
        handleSurfaceDropped(this)
    }

    private fun handleSurfaceDropped(target: GlDisplayObject) {
        target.unsubscribeSurfaceDropped()
    }

    override fun doDispose() {
        if (isGlInitialized) {
            renderer.taskQueue.release(shader, true)
            shader = null
            unsubscribeSurfaceDropped()
        }
    }

    fun render(renderer: Stage2, projection: FloatArray) {
        if (!isGlInitialized) {
            initGl(renderer)
        }

        // The renderer argument is stored only by initGl; later calls read the colour transform
        // from the argument, while dispose uses the stored one.
        var worldTransform = this.worldTransform
        val colorTransform = renderer.colorTransform
        if (colorTransform != null) {
            val temp = tempTransform
            // Multiplies the colour transform by the world transform as 2x3 affine matrices, e.g.
            // colour [2,0,5,0,2,0] over identity world [1,0,0,0,1,0] gives [2,0,5,0,2,0].
            temp[0] = (colorTransform[0] * worldTransform[0] + colorTransform[1] * worldTransform[3])
            temp[1] = (colorTransform[0] * worldTransform[1] + colorTransform[1] * worldTransform[4])
            temp[2] = (colorTransform[0] * worldTransform[2] + colorTransform[1] * worldTransform[5] + colorTransform[2])
            temp[3] = (colorTransform[3] * worldTransform[0] + colorTransform[4] * worldTransform[3])
            temp[4] = (colorTransform[3] * worldTransform[1] + colorTransform[4] * worldTransform[4])
            temp[5] = (colorTransform[3] * worldTransform[2] + colorTransform[4] * worldTransform[5] + colorTransform[5])
            worldTransform = temp
        }
        val matrix = Matrix2.Matrix2DFactory
        matrix.invert(worldTransform, transform4)
        matrix.transpose(transpose, 0, transform4, 0)
        matrix.multiply(transform4, projection, transpose)
        doRender(transform4)
    }

    protected abstract fun doRender(matrix: FloatArray)

    protected fun requireShader(): ShaderProgram = shader ?: throw IllegalStateException("Required value was null.")

}

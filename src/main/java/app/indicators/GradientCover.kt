/*
 * Draws one rectangle from (0,0) to coverWidth by coverHeight through a gradient shader chosen by
 * direction, with alpha blending on. doInit checks the direction, loads the shader with a
 * "DIRECTION n" define, fills the four corner vertices and the two-triangle index list, and
 * declares one two-float vertex attribute. doRender then passes the shader the transform, tint and
 * position data and draws the quad. setDirection only has an effect if called before
 * initialization, because the shader is built only in doInit. setSize can change the quad at any
 * time.
 */
package app.indicators

import android.opengl.GLES20
import app.gl.GlTypes
import app.gl.VertexBuffer
import rs.lib.mp.pixi.GlDisplayObject

class GradientCover : GlDisplayObject() {
    companion object {
        private const val DIRECTION_DOWN = 3
        private const val DIRECTION_UP = 4
    }

    /**
     * Only DIRECTION_DOWN and DIRECTION_UP pass the check in doInit; any other value makes it
     * throw.
     */
    private var direction = DIRECTION_UP
    private var coverWidth = 200
    private var coverHeight = 200
    private val vertices = FloatArray(8)
    private val indices = ShortArray(6)
    private val batch = VertexBuffer()

    private fun buildShader() {
        shader = renderer.taskQueue.acquire(
            renderer,
            "shaders/smooth_gradient_cover.glsl",
            setOf("DIRECTION $direction")
        )
    }

    override fun doDispose() {
        // The vertex buffer is released only when GL setup has already happened.
        if (isGlInitialized) {
            batch.release()
        }
        super.doDispose()
    }

    private fun updateVertices() {
        // Corners go (0,0), (w,0), (w,h), (0,h) in that order, and the index list in doInit
        // depends on this order.
        vertices[0] = 0f
        vertices[1] = 0f
        vertices[2] = coverWidth.toFloat()
        vertices[3] = 0f
        vertices[4] = coverWidth.toFloat()
        vertices[5] = coverHeight.toFloat()
        vertices[6] = 0f
        vertices[7] = coverHeight.toFloat()
    }

    override fun doInit() {
        when (direction) {
            DIRECTION_DOWN, DIRECTION_UP -> Unit
            else -> throw IllegalStateException("Unexpected direction = $direction")
        }

        buildShader()
        updateVertices()

        // The triangles 0-1-2 and 0-2-3 share the diagonal from vertex 0 to vertex 2 and together
        // cover the rectangle.
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3

        batch.getAttributes().add(Pair(2, GlTypes.floatType()))
    }

    override fun doRender(transform: FloatArray) {
        val shader = shader ?: error("Required value was null.")
        shader.bind()
        shader.setMatrix4Uniform("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        val transform = requestColorTransform()
        // The tint takes entries 4, 5 and 6 of the color transform, with this object's alpha as
        // the fourth component.
        shader.setVec4Uniform(
            "uColor",
            floatArrayOf(transform[4], transform[5], transform[6], alpha),
            1
        )

        val stage = this.stage ?: error("Required value was null.")
        val worldTransform = this.worldTransform
        val worldX = worldTransform[2]
        val worldY = worldTransform[5]
        // uData holds the world x, the world y measured up from the stage bottom (stage height
        // minus world y) and the cover height; the fourth slot is always 0.
        shader.setVec4Uniform(
            "uData",
            floatArrayOf(worldX, stage.getHeight() - worldY, this.coverHeight.toFloat(), 0f),
            1
        )

        batch.drawIndexed(vertices, indices, 4, -1, -1)
    }

    fun setSize(width: Int, height: Int) {
        // An unchanged size skips the vertex rewrite. The shader is never rebuilt here.
        if (this.coverWidth == width && this.coverHeight == height) return

        this.coverWidth = width
        this.coverHeight = height
        updateVertices()
    }

    fun setDirection(direction: Int) {
        this.direction = direction
    }
}

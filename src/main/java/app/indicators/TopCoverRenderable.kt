/*
 * Draws a rectangle with a custom GL shader and blends it over whatever is beneath. doInit() loads
 * the shader, choosing an INVERSE variant when the direction is 3, and builds a two-triangle quad.
 * setSize() rebuilds the quad's corners. Each render passes the transform, tint color, position
 * and height data, and four factors to the shader as uniforms.
 */
package app.indicators

import android.opengl.GLES20
import app.gl.GlTypes
import app.gl.VertexBuffer
import kotlin.Pair as ValuePair
import rs.lib.mp.pixi.GlDisplayObject
import java.util.LinkedHashSet

class TopCoverRenderable : GlDisplayObject() {
    private var variant = 4
    private var width = 200
    private var height = 200
    private val vertices = FloatArray(8)
    private val indices = ShortArray(6)
    private val mesh = VertexBuffer()

    var factors = arrayOf(0.66f, 0.34f, 0.8f, 1.8f)
        private set

    private fun loadShader() {
        val defs = LinkedHashSet<String>()
        // The direction is read only here, during init, so calling setDirection after init leaves
        // the shader unchanged.
        if (variant == 3) defs.add("INVERSE")
        shader = renderer.taskQueue.acquire(renderer, "shaders/top_cover_renderable.glsl", defs)
    }

    fun setSize(w: Int, h: Int) {
        // Unchanged sizes return early and skip the vertex rebuild.
        if (width == w && height == h) return
        width = w
        height = h
        updateVertices()
    }

    fun setDirection(direction: Int) {
        variant = direction
    }

    private fun updateVertices() {
        val v = vertices
        // The corners are (0,0), (w,0), (w,h) and (0,h), so the indices 0-1-2 and 0-2-3 cover the
        // rectangle with two triangles.
        v[0] = 0f
        v[1] = 0f
        v[2] = width.toFloat()
        v[3] = 0f
        v[4] = width.toFloat()
        v[5] = height.toFloat()
        v[6] = 0f
        v[7] = height.toFloat()
    }

    override fun doDispose() {
        if (isGlInitialized) {
            mesh.release()
        }
        super.doDispose()
    }

    override fun doInit() {
        loadShader()
        updateVertices()
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3
        // Each vertex has one attribute of two floats, matching the x,y pairs in vertices.
        mesh.getAttributes().add(ValuePair(2, GlTypes.floatType()))
    }

    override fun doRender(transform: FloatArray) {
        val s = requireShader()
        s.bind()
        s.setMatrix4Uniform("uMVMatrix", transform, 1)
        // standard alpha blending
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        val ct = requestColorTransform()
        // The tint uses entries 4 to 6 of the color transform together with this object's alpha.
        s.setVec4Uniform("uColor", floatArrayOf(ct[4], ct[5], ct[6], alpha), 1)
        val wt = worldTransform
        val canvas = requireStage()
        s.setVec4Uniform(
            "uData",
            floatArrayOf(wt[2], canvas.getHeight() - wt[5], height.toFloat(), 0f),
            1
        )
        s.setVec4Uniform("uFactors", floatArrayOf(factors[0], factors[1], factors[2], factors[3]), 1)
        mesh.drawIndexed(vertices, indices, 4, -1, -1)
    }

    fun getSecondFactor(): Float = factors[1]

    companion object
}

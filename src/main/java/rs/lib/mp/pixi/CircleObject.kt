/*
 * Draws a filled circle or ring as one quad that reaches the radius on each side, and leaves the
 * round shape to the "shaders/circle.glsl" program. Setting radius rebuilds the quad once GL is
 * initialized. innerRadiusValue only changes ringThickness, which goes to the GPU as a uniform on
 * each render. doInit must run before doRender, because it loads the shader and fills the mesh.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import app.gl.GlTypes
import app.gl.VertexBuffer

class CircleObject : GlDisplayObject() {
    private val vertices = FloatArray(8)
    private val indices = shortArrayOf(0, 1, 2, 0, 2, 3)
    private val mesh = VertexBuffer()
    private var ringThickness = 0f
    var radius: Float = 0f
        set(value) {
            if (field == value) return
            field = value

            updateRingThickness()
            if (isGlInitialized) {
                updateVertices()
            }
        }

    var innerRadiusValue: Float
        get() = innerRadius
        set(value) {
            if (innerRadius == value) return
            innerRadius = value
            updateRingThickness()
        }

    /**
     * NaN means there is no inner radius, and updateRingThickness turns that into a thickness of
     * 0. For example, radius 10 with inner radius 7 gives a thickness of 3.
     */
    private var innerRadius: Float = Float.NaN

    init {
        color = 0x00FFFFFF
        val glTypes = GlTypes
        mesh.attributes.add(2 to glTypes.floatType)
    }

    private fun updateRingThickness() {
        ringThickness = if (!innerRadius.isNaN()) {
            radius - innerRadius
        } else {
            0f
        }
    }

    /**
     * The corners go in the order (-r,-r), (r,-r), (r,r), (-r,r), and the index triples 0,1,2 and
     * 0,2,3 cut them into two triangles.
     */
    private fun updateVertices() {
        val positive = radius
        val negative = -radius
        val data = vertices
        val i = 0
        data[i + 0] = negative
        data[i + 1] = negative
        data[i + 2] = positive
        data[i + 3] = negative
        data[i + 4] = positive
        data[i + 5] = positive
        data[i + 6] = negative
        data[i + 7] = positive
        mesh.setData(data)
    }

    override fun doDispose() {
        if (isGlInitialized) {
            mesh.release()
        }
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.taskQueue.acquire(renderer, "shaders/circle.glsl")
        updateVertices()
        mesh.setIndices(indices)
    }

    override fun doRender(transform: FloatArray) {
        val stage = requireStage()
        val sp = requireShader()
        sp.bind()
        sp.setMatrix4ByIndex(0, transform, 1)
        val glTypes = GlTypes
        GLES20.glEnable(GL_BLEND)
        // The color below is scaled by worldAlpha before upload, which matches the ONE source
        // factor: the source color counts in full, and the destination keeps one minus the source
        // alpha.
        GLES20.glBlendFunc(GL_ONE, GL_ONE_MINUS_SRC_ALPHA)
        val fs = requestColorTransform()
        val worldTransform = worldTransform
        val x = worldTransform[2]
        val y = worldTransform[5]
        val scale = worldTransform[0]
        // Entries 2, 5 and 0 of worldTransform are read as x, y and scale, and y is flipped
        // against the stage height, so a height of 800 and a y of 100 give 700.
        val flippedY = stage.getHeight() - y
        sp.setVec4ByIndex(
            2, floatArrayOf(
                fs[4] * worldAlpha,
                fs[5] * worldAlpha,
                fs[6] * worldAlpha,
                worldAlpha,
                x,
                flippedY,
                radius * scale,
                ringThickness * scale
            ),
            2
        )
        mesh.drawIndexed(null, null, 4, -1, -1)
    }

    companion object {
        private const val GL_BLEND = 3042
        private const val GL_ONE = 1
        private const val GL_ONE_MINUS_SRC_ALPHA = 771
    }
}

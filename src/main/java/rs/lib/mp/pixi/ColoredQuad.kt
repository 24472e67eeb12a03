/*
 * Draws a straight band of one flat color from start to end as two indexed triangles, reaching
 * thickness out on each side of the line. doInit fetches the shader and uploads the index list.
 * Every doRender rebuilds the four corners from the current start, end and thickness, binds the
 * shader with the transform, turns on alpha blending and draws.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import app.geometry.Vec2
import app.gl.GlTypes
import app.gl.ShaderProgram
import app.gl.VertexBuffer

class ColoredQuad : GlDisplayObject() {
    /**
     * Holds the four corners as x,y pairs, written by updateVertices in corner0 to corner3 order.
     */
    private val vertices: FloatArray = FloatArray(8)
    private val indices: ShortArray
    private val mesh: VertexBuffer
    var start: Vec2
    var end: Vec2
    var thickness: Float

    init {
        // Triangles 0-1-2 and 2-3-0 share the diagonal from corner 0 to corner 2 and together
        // cover the band.
        this.indices = shortArrayOf(0, 1, 2, 2, 3, 0)
        this.mesh = VertexBuffer()
        this.start = Vec2()
        this.end = Vec2()
        this.thickness = 1.0f
        color = 0x317eba
        // Each vertex is two floats, matching the x,y layout of vertices.
        mesh.attributes.add(Pair(2, GlTypes.floatType()))
    }

    private fun updateVertices() {
        val direction: Vec2 = this.end.minus(this.start)
        // The normal is the direction turned a quarter turn and scaled to thickness. For example,
        // start (0,0), end (10,0) and thickness 1 give normal (0,-1) and corners (0,1), (0,-1),
        // (10,-1), (10,1), a band 2 units wide.
        val normal = Vec2(direction.components[1], -direction.components[0])
        normal.setLength(this.thickness)
        val corner0: Vec2 = this.start.minus(normal)
        this.vertices[0] = corner0.components.get(0)
        this.vertices[1] = corner0.components.get(1)
        val corner1: Vec2 = this.start.plus(normal)
        this.vertices[2] = corner1.components.get(0)
        this.vertices[3] = corner1.components.get(1)
        val corner2: Vec2 = this.end.plus(normal)
        this.vertices[4] = corner2.components.get(0)
        this.vertices[5] = corner2.components.get(1)
        val corner3: Vec2 = this.end.minus(normal)
        this.vertices[6] = corner3.components.get(0)
        this.vertices[7] = corner3.components.get(1)
    }

    override fun doDispose() {
        if (this.isGlInitialized) {
            mesh.release()
        }
        super.doDispose()
    }

    override fun doInit() {
        this.shader = renderer.taskQueue.acquire(renderer, "shaders/simple.glsl")
        this.updateVertices()
        mesh.setIndices(this.indices)
    }

    override fun doRender(transform: FloatArray) {
        if (!isGlInitialized) {
            return
        }
        val program: ShaderProgram = requireShader()
        program.bind()
        program.setMatrix4ByIndex(0, transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        val colorTransform: FloatArray = this.requestColorTransform()
        // Color comes from the offset entries 4 to 6 of the color transform, with the display
        // object's world alpha (its parents' alpha included).
        val colorV: FloatArray = floatArrayOf(colorTransform[4], colorTransform[5], colorTransform[6], worldAlpha)
        program.setVec4Uniform("col", colorV, 1)
        // Corners are rebuilt every frame, so changes to start, end or thickness show on the next
        // render without any other call.
        updateVertices()
        mesh.drawIndexed(this.vertices, null, 4, -1, -1)
    }

    companion object {
    }
}

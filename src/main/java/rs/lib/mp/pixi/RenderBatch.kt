/*
 * Draws a textured polygon from points and their matching texturePoints. Each vertex is packed as
 * half-float shorts holding the position, the mapped UV and one color transform shared by all
 * vertices. The packed array is rebuilt on init and again on every render, so changes to points,
 * texturePoints, texture or alpha show on the next frame with no extra call. At least three points
 * are required, or check throws IllegalStateException.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import app.geometry.HalfFloat
import app.geometry.Mat2
import app.geometry.Vec2
import app.gl.GlTypes
import app.gl.VertexBuffer

class RenderBatch : GlDisplayObject() {
    var points: Array<Vec2> = emptyArray()
    var texturePoints: Array<Vec2> = emptyArray()
    /**
     * doDispose disposes this region's base texture, so the texture must not be shared with
     * objects that outlive the batch.
     */
    var texture: TextureRegion? = null
    private var vertexData = ShortArray(0)
    private val mesh = VertexBuffer()

    init {
        color = 0x317EBA
        val glTypes = GlTypes
        mesh.setDrawMode(6)
        with(mesh.attributes) {
            add(2 to glTypes.floatType)
            add(2 to glTypes.floatType)
            add(4 to glTypes.floatType)
            add(4 to glTypes.floatType)
        }
    }

    // Each vertex takes 12 shorts: position, uv, color multiplier and color offset.
    private fun updateVertexData() {
        val currentPoints = points
        check(currentPoints.size > 2)
        // When the lengths differ, texturePoints is replaced with all-zero vectors and the old
        // ones are lost; for example, 5 points and 3 texture points give 5 zero vectors.
        if (currentPoints.size != texturePoints.size) {
            val length = currentPoints.size
            texturePoints = Array(length) { Vec2(0f, 0f) }
        }
        val fs = requestColorTransform()
        // Alpha comes from the batch's own alpha, not worldAlpha. Entries 0 to 3 of the color
        // transform form the multiplier, and entries 4 to 7 form the offset.
        val colorMul = Mat2(fs[0], fs[1], fs[2], fs[3] * alpha)
        val colorAdd = Mat2(fs[4], fs[5], fs[6], fs[7])
        val sourcePoints = points
        val dataSize = sourcePoints.size * 12
        // The array is reallocated only when its size changes; for example, 4 points need 48
        // shorts.
        if (vertexData.size != dataSize) {
            vertexData = ShortArray(dataSize)
        }
        val length = sourcePoints.size
        for (index in 0..<length) {
            var offset = index * 12
            val region = texture
            // Without a texture, every UV is (0, 0).
            val uv: Vec2 = region?.transformUv(texturePoints[index]) ?: Vec2(0f, 0f)
            vertexData[offset] = HalfFloat.toHalf(points[index].components[0])
            vertexData[offset + 1] = HalfFloat.toHalf(points[index].components[1])
            vertexData[offset + 2] = HalfFloat.toHalf(uv.components[0])
            vertexData[offset + 3] = HalfFloat.toHalf(uv.components[1])
            vertexData[offset + 4] = HalfFloat.toHalf(colorMul.components[0])
            vertexData[offset + 5] = HalfFloat.toHalf(colorMul.components[1])
            vertexData[offset + 6] = HalfFloat.toHalf(colorMul.components[2])
            vertexData[offset + 7] = HalfFloat.toHalf(colorMul.components[3])
            vertexData[offset + 8] = HalfFloat.toHalf(colorAdd.components[0])
            vertexData[offset + 9] = HalfFloat.toHalf(colorAdd.components[1])
            vertexData[offset + 10] = HalfFloat.toHalf(colorAdd.components[2])
            offset += 11
            vertexData[offset] = HalfFloat.toHalf(colorAdd.components[3])
        }
        return
    }

    override fun doDispose() {
        if (isGlInitialized) {
            val region = texture
            if (region != null) {
                val baseTexture = region.texture
                if (baseTexture != null) {
                    baseTexture.dispose()
                }
            }
            mesh.release()
        }
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.taskQueue.acquire(renderer, "shaders/render_batch.glsl")
        updateVertexData()
    }

    override fun doRender(transform: FloatArray) {
        if (!isGlInitialized) return
        updateVertexData()
        val sp = requireShader()
        sp.bind()
        sp.setMatrix4Uniform("uMVMatrix", transform, 1)
        val glTypes = GlTypes
        GLES20.glEnable(GL_BLEND)
        GLES20.glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
        val region = texture
        if (region != null) {
            val baseTexture = region.texture
            if (baseTexture != null) {
                baseTexture.bind(0)
            }
        }
        // The vertex count is the array length divided by 12, so 48 shorts draw 4 vertices.
        mesh.draw(vertexData, vertexData.size / 12, -1)
    }

    companion object {
        private const val GL_BLEND = 3042
        private const val GL_SRC_ALPHA = 770
        private const val GL_ONE_MINUS_SRC_ALPHA = 771
    }
}

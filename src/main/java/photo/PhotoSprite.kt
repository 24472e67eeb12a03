/*
 * Draws one photo vista as a textured quad through the photo_sprite shader, optionally tinted by
 * landscape mist using depth data and shifted for parallax. The shader is acquired in doInit with
 * macros chosen from whether a depth texture exists and whether parallax is on, and it is
 * re-acquired whenever setShift flips the parallax state. Vertex positions, colors, visibility and
 * air tint are cached and rebuilt lazily in doRender whenever the dirty flag is set by a landscape
 * change, a color or alpha change, or a shift or focus change. Offset and focus are not stored in
 * vertices; they are uploaded as uniforms each frame.
 */
package photo

import android.opengl.GLES20
import app.color.ColorVectors
import app.geometry.Vec2
import app.gl.GlTypes
import app.gl.VertexBuffer
import app.thunder.LandscapeContext
import app.thunder.ThunderConstants
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.severe
import rs.lib.mp.pixi.GlDisplayObject
import rs.lib.mp.pixi.Texture as MpTexture
import yo.lib.mp.model.landscape.DepthInfo

/**
 * Sprite for photo vistas
 *
 * @param depthTexture might be null in case we do not have depth data
 */
class PhotoSprite(private val landscapeContext: LandscapeContext, private val depthInfo: DepthInfo?, private val texture: MpTexture, private val depthTexture: MpTexture?,  private val parallaxTexture: MpTexture?): GlDisplayObject() {
    /**
     * Current offset
     */
    private val offset = Vec2()
    /**
     * Current parallax shift
     */
    private val parallaxShift = Vec2()
    /**
     * Four vertices of 8 floats each: x, y, u, v, then r, g, b, a, matching the three attributes
     * registered in init.
     */
    private val vertexData = FloatArray(4 * 8)
    private val indices = ShortArray(6)
    /**
     * Its attribute order in init must match the per-vertex layout written by updateVertices.
     */
    private val mesh: VertexBuffer = VertexBuffer()
    private var dirty = true
    private val listener: ChangeListener<DeltaEvent>
    /**
     * Do we draw parallax on top?
     */
    private var parallaxEnabled = false
    private val airColor = FloatArray(3)
    /**
     * Mist level clamped from below by ThunderConstants.minVisibility, refreshed with the vertices
     * and sent as visibilityK.
     */
    private var visibilityLevel = 0f
    /**
     * Current focus value
     */
    private var focus = 0f

    init {
        val gl = GlTypes
        mesh.attributes.add(Pair(2, gl.floatType()))
        mesh.attributes.add(Pair(2, gl.floatType()))
        mesh.attributes.add(Pair(4, gl.floatType()))
        // Every landscape change forces a vertex rebuild, which also refreshes visibilityLevel and
        // airColor from the mist.
        listener = object : ChangeListener<DeltaEvent> {
            override fun onEvent(value: DeltaEvent) {
                markDirty()
            }
        }
    }

    private fun rebuildShader() {
        markDirty()
        if (shader != null) {
            // The previous shader is released before a new one is acquired with the current macro
            // set.
            renderer.taskQueue.release(shader!!, false)
        }
        val macros = HashSet<String>()
        macros.add("PRECISION_ADJUSTMENT_K 1000.0")
        if (parallaxEnabled) macros.add("PARALLAX")
        if (depthTexture != null) macros.add("WITH_DEPTH")
        shader = renderer.taskQueue.acquire(renderer, "shaders/photo_sprite.glsl", macros)
    }

    /**
     * Mark vertex data for regeneration
     */
    private fun markDirty() {
        dirty = true
    }

    /**
     * Generate vertex data.
     */
    private fun updateVertices() {
        // Cleared first, so a change during the rebuild is not lost.
        dirty = false

        val a = worldAlpha
        var k = 0
        for (i in 0..3) {
            val x: Float
            val u: Float
            // Corners 0 and 3 are the left edge and 1 and 2 the right; with width 1000 and shift x
            // 10, left gets x -10, u -0.01 and right gets x 1020, u 1.02.
            if (i == 0 || i == 3) {
                x = -parallaxShift.values[0]
                u = -parallaxShift.values[0] / texture.width
            } else {
                x = texture.width + 2 * parallaxShift.values[0]
                u = 1 + 2 * parallaxShift.values[0] / texture.width
            }

            val y: Float
            val v: Float
            // Corners 0 and 1 are the top edge and 2 and 3 the bottom, computed like x.
            if (i == 0 || i == 1) {
                y = -parallaxShift.values[1]
                v = -parallaxShift.values[1] / texture.height
            } else {
                y = texture.height + 2 * parallaxShift.values[1]
                v = 1 + 2 * parallaxShift.values[1] / texture.height
            }
            vertexData[k] = x
            vertexData[k + 1] = y
            vertexData[k + 2] = u
            vertexData[k + 3] = v

            val rt = getCompositeColorTransform()
            // With no color transform the color is white at world alpha.
            if (rt != null) {
                vertexData[k + 4] = rt[0]
                vertexData[k + 5] = rt[1]
                vertexData[k + 6] = rt[2]
                vertexData[k + 7] = a * rt[3]
            } else {
                vertexData[k + 4] = 1f
                vertexData[k + 5] = 1f
                vertexData[k + 6] = 1f
                vertexData[k + 7] = a
            }
            k += 8
        }
        // Two triangles, 0-1-2 and 0-2-3, cover the quad.
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3

        visibilityLevel = kotlin.math.max(ThunderConstants.minVisibility, landscapeContext.mist.getLevel())
        ColorVectors.setTint(airColor, landscapeContext.mist.color)
    }

    override fun doInit() {
        rebuildShader()
    }

    override fun doRender(transform: FloatArray) {
        if (!isVisible) return
        if (!texture.isReady()) {
            severe("PhotoSprite, texture bind error")
            return
        }
        // Units: photo on 0, depth on 1, parallax on 2.
        texture.bind(0)
        depthTexture?.bind(1)
        if (parallaxEnabled) {
            // parallaxEnabled only becomes true when parallaxTexture is non-null, so this check
            // holds.
            checkNotNull(parallaxTexture).bind(2)
        }
        if (dirty) updateVertices()
        // doInit must have run before the first render.
        val d = checkNotNull(shader)
        d.bind()
        if (depthTexture != null) {
            // A depth texture requires depthInfo; meter values are divided by 1000 before upload.
            val depthInfo = checkNotNull(this.depthInfo)
            val horizonMeters = depthInfo.horizonMeters
            d.setFloatUniform("nearMeters", depthInfo.nearMeters / 1000f)
            d.setFloatUniform("farMeters", depthInfo.farMeters / 1000f)
            d.setFloatUniform("horizonStartDepth", depthInfo.horizonStartDepth)
            d.setFloatUniform("horizonMeters", horizonMeters / 1000f)
            d.setFloatUniform("visibilityK", visibilityLevel)
            d.setVec3Uniform("airColor", floatArrayOf(airColor[0], airColor[1], airColor[2]), 1)
        }
        if (parallaxEnabled) {
            // Offset is normalized by texture size: offset x 50 on width 1000 becomes 0.05.
            d.setVec2Uniform("offset", floatArrayOf(offset.values[0] / texture.width, offset.values[1] / texture.height), 1)
            d.setFloatUniform("focus", focus)
        }

        d.setMatrix4Uniform("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // Four vertices, six indices, drawn with alpha blending.
        mesh.drawIndexed(vertexData, indices, 4, indices.size, -1)
        GlTypes.logGlError("after PhotoSprite.doRender()")
    }

    override fun doStageAdded() {
        markDirty()
        // Dirty is set on entry so the mist state is read fresh.
        landscapeContext.onChange.addListener(listener)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        landscapeContext.onChange.removeListener(listener)
        super.doStageRemoved()
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        if (super.hitTest(x, y)) return true
        val width = texture.width
        val height = texture.height
        // Strict bounds: points on the photo's edges do not hit.
        return (x > 0 && x < width && y > 0 && y < height)
    }

    override fun updateColorTransform() {
        markDirty()
        // Without a parent the vertices are still rebuilt, but the composite transform is left as
        // it was.
        val p = parent ?: return
        setCompositeColorTransform(p.getCompositeColorTransform())
    }

    override fun invalidateWorldAlpha() {
        super.invalidateWorldAlpha()
        dirty = true
    }

    /**
     * Set offset of the photo
     */
    fun setOffset(x: Float, y: Float) {
        // No dirty mark needed: offset only feeds a per-frame uniform.
        if (offset.values[0] == x && offset.values[1] == y) return
        offset.values[0] = x
        offset.values[1] = y
    }

    /**
     * Sets parallax shift
     */
    fun setShift(x: Float, y: Float) {
        if (parallaxShift.values[0] == x && parallaxShift.values[1] == y) return
        parallaxShift.values[0] = x
        parallaxShift.values[1] = y
        // Parallax runs only with a parallax texture and a nonzero shift; shifting back to (0, 0)
        // disables it.
        val p = parallaxTexture != null && (x != 0f || y != 0f)
        // When the flag changes after init the shader is rebuilt so its PARALLAX macro matches.
        if (parallaxEnabled != p) {
            parallaxEnabled = p
            // Before doInit only the flag is stored; doInit then builds the shader with it.
            if (shader != null) rebuildShader()
        }
        markDirty()
    }

    /**
     * Set focus value. NaN is rejected.
     */
    fun setFocus(value: Float) {
        require(!value.isNaN()) { "focus must not be NaN" }
        // Equal values are ignored.
        if (focus == value) return
        focus = value
        markDirty()
    }

    companion object
}

/*
 * Draws a stage's display tree with OpenGL ES 2. Consecutive colored quads and texture sprites are
 * merged into one indexed draw while they share the same texture, group id, state key,
 * premultiplied flag and clip rectangle. render walks the visible children through
 * renderDisplayObject. That method batches quads and sprites, flushes before objects that draw
 * themselves, recurses into containers and wraps masked objects in a stencil pass. Positions wait
 * in vertexData while UVs and colors are packed into indexData; flush merges the two, draws, and
 * resets the per-batch state.
 */
package rs.lib.mp.pixi

import android.opengl.GLES20
import app.geometry.Mat2
import app.geometry.Vec2
import app.geometry.HalfFloat
import app.gl.GlTypes
import app.gl.ShaderProgram
import app.gl.VertexBuffer
import kotlin.math.roundToInt
import report.ErrorReporter
import rs.core.severe

class BatchRenderer(private val renderer: Stage2) {
    /**
     * Positions only: two floats per vertex and four vertices per quad, so 8 floats per quad;
     * flush later copies their raw bits into indexData.
     */
    private var vertexData = FloatArray(MAX_SPRITES * 8)
    /**
     * Interleaved upload data: 40 shorts per quad and 10 per vertex, matching the 20-byte vertex
     * layout declared in init; shorts 0-3 of each vertex get position bits in flush and the later
     * shorts are written while batching.
     */
    private var indexData = ShortArray(MAX_SPRITES * FLOATS_PER_SPRITE)
    private val vertexBuffer = VertexBuffer()

    /**
    last batched object
     */
    private var lastGroupId = -1
    /**
     * Texture bound at flush; while null, the next sprite joins whatever texture it has. It is
     * cleared by flush, by dispose and when a texture is not ready.
     */
    private var lastTexture: Texture? = null
    /**
     * State key of the batch: ColorRectangle.getStateKey() for quads and the size mode for
     * sprites; flush does not reset it or lastGroupId, so the first item after a flush is still
     * compared against them.
     */
    private var lastStateKey = -1
    private var lastClipRect: Rectangle? = null
    /**
     * Set from the sprites' hasLoadedTexture(); it picks the PMA shader and blend factor, and
     * while true no quad may join the batch.
     */
    private var premultipliedAlpha = false
    /**
     * Non-null only while a mask is being drawn, which makes flush use the discard shader.
     */
    private var currentMask: DisplayObject? = null

    private var defaultShader: ShaderProgram? = null
    private var discardShader: ShaderProgram? = null
    private var pmaShader: ShaderProgram? = null

    /**
     * Copied at the start of render from the running counter, so it reports the draw calls made
     * since the previous render began, not those of the frame being drawn.
     */
    var lastDrawCallCount: Int = 0
        private set
    private var drawCallCount = 0
    /**
     * Set at the end of render, so unlike lastDrawCallCount it covers the frame just drawn.
     */
    var lastQuadCount: Int = 0
        private set
    private var quadCount = 0
    /**
     * Quads in the pending batch (0 to MAX_SPRITES); it indexes both vertexData and indexData.
     */
    private var batchQuadCount = 0

    private var dirty = false

    private var cullingEnabled = true

    val isDirty: Boolean get() = dirty

    init {
        // Per vertex, in shorts: position as two 32-bit floats (0-3), two 16-bit UV values (4-5),
        // four color-offset bytes (6-7) and four vertex-color bytes (8-9), giving 20 bytes, which
        // equals HALF_FLOATS_PER_SPRITE shorts.
        vertexBuffer.apply {
            attributes.add(Pair(2, GlTypes.floatType()))
            attributes.add(Pair(2, GlTypes.unsignedShortType()))
            attributes.add(Pair(4, GlTypes.unsignedByteType()))
            attributes.add(Pair(4, GlTypes.unsignedByteType()))
            setIndices(createIndexArray())
        }
    }

    /**
     * Two triangles per quad, (0,1,2) and (0,2,3) over its four vertices, so quad 1 gets
     * 4,5,6,4,6,7; with 2048 quads the largest index is 8191, within Short range.
     */
    private fun createIndexArray(): ShortArray {
        val a = ShortArray(MAX_SPRITES * 6)
        var n = 0
        for (i in 0 until MAX_SPRITES) {
            val d = i * 4
            a[n++] = d.toShort()
            a[n++] = (d + 1).toShort()
            a[n++] = (d + 2).toShort()
            a[n++] = d.toShort()
            a[n++] = (d + 2).toShort()
            a[n++] = (d + 3).toShort()
        }
        return a
    }

    /**
     * Objects that render themselves cannot join the batch, so the pending batch is flushed first
     * and this call counts as one draw call.
     */
    private fun drawBitmapObject(d: GlDisplayObject) {
        val hitRct = d.hitRect
        // The hit rectangle is shifted by the object's own x,y and mapped to stage space; the
        // object is skipped when it lies wholly right of, below, left of or above the viewport.
        if (cullingEnabled && hitRct != null && d.useCulling) {
            val rect = Rectangle(hitRct.x, hitRct.y, hitRct.width, hitRct.height)
            rect.x += d.x
            rect.y += d.y
            d.rectLocalToGlobal(rect, rect)
            if (!(rect.x > renderer.viewportWidth || rect.y > renderer.viewportHeight || rect.x + rect.width < 0 || rect.y + rect.height < 0)) {
                /** continue  */
            } else return
        }

        flush()

        // A renderer-wide bounds overrides the object's own clip; with neither present, drawing
        // throws.
        val bounds = renderer.bounds ?: d.worldClipRect
            ?: throw IllegalStateException("Required value was null.")

        val hasBounds = bounds.area() > 0
        if (hasBounds) {
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            // For an orthographic projection whose [5] entry is -2/height, this gives the viewport
            // height in pixels. GL scissor y counts from the bottom, so a rect at y=100 with
            // height 200 in a 1080-pixel view becomes scissor y 780.
            val fullHeight =
                (-2.0 / renderer.projectionMatrix[5]).roundToInt()
            val x = bounds.x.toInt()
            val y = bounds.y.toInt()
            val width = bounds.width.toInt()
            val height = bounds.height.toInt()
            GLES20.glScissor(x, fullHeight - y - height, width, height)
        }
        d.render(renderer, renderer.projectionMatrix)
        if (hasBounds) GLES20.glDisable(GLES20.GL_SCISSOR_TEST)

        drawCallCount++
    }

    /**
     * Children are drawn in list order through renderDisplayObject, so masks and batching also
     * apply to them.
     */
    private fun drawContainer(container: DisplayObjectContainer) {
        val children = container.children
        val n = children.size
        for (i in 0 until n) {
            val child = children[i]

            if (child.isWorldVisible) {
                renderDisplayObject(child)
            }
        }
    }

    /**
     * Pending quads are flushed first. The renderer's colorTransform and bounds are cleared for
     * the call, so they do not apply to the renderable, and are restored afterwards.
     */
    private fun drawCustom(renderable: Renderable) {
        flush()

        // reset colorTransform, bounds
        val colorTransform = renderer.colorTransform
        val bounds = renderer.bounds

        renderer.colorTransform = null
        renderer.bounds = null

        renderable.render(renderer)

        renderer.colorTransform = colorTransform
        renderer.bounds = bounds
        drawCallCount++
    }

    /**
     * Joins the pending batch only when room remains, the group id matches (or none is set yet),
     * the state key matches, the batch is not premultiplied and the clip equals the last one;
     * otherwise the batch is flushed first. Unlike sprites, a null clip is accepted here.
     */
    private fun batchQuad(d: ColorRectangle) {
        val bounds = renderer.bounds ?: d.worldClipRect

        if (batchQuadCount < MAX_SPRITES && (lastGroupId == -1 || lastGroupId == d.groupId) && lastStateKey == d.getStateKey() && !premultipliedAlpha) {
            // The batch can carry one clip rectangle only, so a quad whose clip differs from
            // the current one starts a new batch.
            if (!sameClip(lastClipRect, bounds)) flush()
        } else flush()

        val m = d.worldTransform
        val colorTransform = renderer.colorTransform
        // Both matrices map (x, y) to (m0·x + m1·y + m2, m3·x + m4·y + m5). t holds the product
        // colorTransform·m, reordered as a, b, c, d, tx, ty. For example, with no colorTransform,
        // m = [1,0,10, 0,1,20] sends vertex (5,5) to (15,25).
        val t: FloatArray = if (colorTransform != null) floatArrayOf(
            colorTransform[0] * m[0] + colorTransform[1] * m[3], colorTransform[3] * m[0] + colorTransform[4] * m[3], colorTransform[0] * m[1] + colorTransform[1] * m[4], colorTransform[3] * m[1] + colorTransform[4] * m[4], colorTransform[0] * m[2] + colorTransform[1] * m[5] + colorTransform[2], colorTransform[3] * m[2] + colorTransform[4] * m[5] + colorTransform[5]
        ) else floatArrayOf(m[0], m[3], m[1], m[4], m[2], m[5])
        val ta = t[0]
        val tb = t[1]
        val tc = t[2]
        val td = t[3]
        val tx = t[4]
        val ty = t[5]
        val alpha = d.worldAlpha
        val vertices = d.vertices
            ?: throw IllegalStateException("Required value was null.")
        val vertexColors = d.vertexColors
        // Starts at short 6 of the quad's first vertex, the color-offset word; shorts 4-5 are not
        // written for quads.
        var indexPos = batchQuadCount * FLOATS_PER_SPRITE + 6
        var offset = batchQuadCount * 8
        for (i in 0..3) {
            var j = i * 2
            val vx = vertices[j]
            val vy = vertices[j + 1]
            vertexData[offset++] = vx * ta + vy * tc + tx
            vertexData[offset++] = vx * tb + vy * td + ty

            indexData[indexPos] = 0
            indexData[indexPos + 1] = 0

            j = i * 4
            // Each 0-1 channel is scaled to 0-255 and two channels share a short, first channel in
            // the low byte. Vertex color (1, 0.5, 0, 1) gives 127·256 + 255 = 32767 here.
            indexData[indexPos + 2] = ((255f * vertexColors[j + 1]).toInt() and 0xff shl 8 or (0xff and (255f * vertexColors[j + 0]).toInt())).toShort()
            // Alpha is the color's alpha multiplied by the object's world alpha.
            indexData[indexPos + 3] = (alpha * vertexColors[j + 3] * 255f).toInt().toShort()
            // The alpha just stored moves to the high byte and blue fills the low byte.
            indexData[indexPos + 3] = (indexData[indexPos + 3].toInt() and 0xff shl 8 or ((255f * vertexColors[j + 2]).toInt() and 0xff)).toShort()
            indexPos += HALF_FLOATS_PER_SPRITE
        }
        // lastTexture is left untouched, so a quad can follow sprites of any texture.
        lastGroupId = d.groupId
        lastClipRect = bounds
        lastStateKey = d.getStateKey()

        batchQuadCount++
        quadCount++
    }

    /** Rectangle has no value equality, and each object keeps its own world clip rectangle. */
    private fun sameClip(a: Rectangle?, b: Rectangle?): Boolean =
        a === b || a != null && b != null && a.x == b.x && a.y == b.y && a.width == b.width && a.height == b.height

    /**
     * Besides the quad's tests, a sprite also needs the same texture (or none yet) and the same
     * premultiplied flag. For a non-empty batch it also needs the same clip.
     */
    private fun batchSprite(sprite: TextureSprite) {
        // Culls on the sprite's width×height rectangle in stage space; off-screen sprites add
        // nothing.
        if (cullingEnabled) {
            val  r = Rectangle(0f, 0f, sprite.width, sprite.height)
            sprite.rectLocalToGlobal(r, r)
            if (r.x > renderer.viewportWidth || r.y > renderer.viewportHeight || r.x + r.width < 0 || r.y + r.height < 0)
                return
        }

        val region = sprite.textureRegion ?: throw IllegalStateException("Required value was null.")
        val frame = region.frame
        val sizeMode = sprite.getSizeMode()

        val bounds = renderer.bounds ?: sprite.worldClipRect
            ?: throw IllegalStateException("Required value was null.")

        val tex = region.texture
        val groupId = sprite.groupId
        val isPremultipliedAlpha = sprite.hasLoadedTexture()

        if (batchQuadCount < MAX_SPRITES &&
            (lastTexture == null || lastTexture === tex) &&
            (lastGroupId == -1 || lastGroupId == groupId) &&
            lastStateKey == sizeMode &&
            premultipliedAlpha == isPremultipliedAlpha &&
            (batchQuadCount == 0 || sameClip(lastClipRect, bounds))
        ) {
            /** continue  */
        } else flush()

        // The corner order must match cutIndices below, which gives corners 0-3 the UVs (u0,v0),
        // (u1,v0), (u1,v1), (u0,v1); getBounds' eight values are read as four (x, y) pairs.
        val bounds2 = sprite.getBounds()
        val points = if (bounds2 != null) arrayOf(
            Vec2(bounds2[0], bounds2[1]),
            Vec2(bounds2[2], bounds2[3]),
            Vec2(bounds2[4], bounds2[5]),
            Vec2(bounds2[6], bounds2[7])
        ) else arrayOf(
            Vec2(0f, 0f),
            Vec2(frame.width, 0f),
            Vec2(frame.width, frame.height),
            Vec2(0f, frame.height)
        )

        // The frame is normalised to 0-1 texture coordinates: a frame at x=64 that is 32 wide, in
        // a 256-wide texture, gives u from 0.25 to 0.375.
        val factorX = 1f / tex.width
        val factorY = 1f / tex.height
        val uv = Mat2(
            frame.x * factorX,
            frame.y * factorY,
            (frame.x + frame.width) * factorX,
            (frame.y + frame.height) * factorY
        )
        // For textures without flipY, v is mirrored, so 0.25 becomes 0.75.
        if (!tex.flipY) {
            uv.components[1] = 1f - uv.components[1]
            uv.components[3] = 1f - uv.components[3]
        }

        // The four UV values as 16-bit half floats, stored in the unsigned-short attribute.
        val index = shortArrayOf(
            HalfFloat.toHalf(uv.components[0]),
            HalfFloat.toHalf(uv.components[1]),
            HalfFloat.toHalf(uv.components[2]),
            HalfFloat.toHalf(uv.components[3])
        )

        val m = sprite.worldTransform
        // Only the linear part is divided by the texture resolution, not the translation, so at
        // resolution 2 a 100-pixel frame spans 50 stage units.
        val pixelRatio = tex.resolution

        val colorTransform = renderer.colorTransform
        val t: FloatArray = if (colorTransform != null) floatArrayOf(
            (colorTransform[0] * m[0] + colorTransform[1] * m[3]) / pixelRatio,
            (colorTransform[3] * m[0] + colorTransform[4] * m[3]) / pixelRatio,
            (colorTransform[0] * m[1] + colorTransform[1] * m[4]) / pixelRatio,
            (colorTransform[3] * m[1] + colorTransform[4] * m[4]) / pixelRatio,
            colorTransform[0] * m[2] + colorTransform[1] * m[5] + colorTransform[2],
            colorTransform[3] * m[2] + colorTransform[4] * m[5] + colorTransform[5]
        ) else floatArrayOf(m[0] / pixelRatio, m[3] / pixelRatio, m[1] / pixelRatio, m[4] / pixelRatio, m[2], m[5])
        val ta = t[0]
        val tb = t[1]
        val tc = t[2]
        val td = t[3]
        val tx = t[4]
        val ty = t[5]
        // Starts at short 4 of the quad's first vertex, right after the four position shorts that
        // flush fills in.
        var indexPos = batchQuadCount * FLOATS_PER_SPRITE + 4
        var offset = batchQuadCount * 8

        if (batchQuadCount <= 50000 && indexPos <= 100000) {
            val colorOffsets = sprite.getColorOffsets()
            val vertexColors = sprite.getVertexColors()
            var alpha = sprite.worldAlpha
            // The world alpha, scaled by renderer.timeScale, goes into the high byte of the second
            // color-offset short.
            alpha *= renderer.timeScale

            // Pairs of indices into [u0, v0, u1, v1], one pair per vertex: (0,1), (2,1), (2,3),
            // (0,3).
            val cutIndices = intArrayOf(0, 1, 2, 1, 2, 3, 0, 3)
            for (i in 0..3) {
                vertexData[offset++] = points[i].components[0] * ta + points[i].components[1] * tc + tx
                vertexData[offset++] = points[i].components[0] * tb + points[i].components[1] * td + ty

                var j = i shl 1
                indexData[indexPos] = index[cutIndices[j]]
                indexData[indexPos + 1]  = index[cutIndices[j + 1]]

                j = i shl 2
                // colorOffsets fill shorts 6-7 and vertexColors fill shorts 8-9, using the same
                // two-channels-per-short packing as batchQuad.
                indexData[indexPos + 2] = ((255f * colorOffsets[j + 1]).toInt() and 0xff shl 8 or (0xff and (255f * colorOffsets[j + 0]).toInt())).toShort()
                indexData[indexPos + 3] = ((alpha * colorOffsets[j + 3] * 255f).toInt() and 0xff shl 8 or (0xff and (255f * colorOffsets[j + 2]).toInt())).toShort()
                indexData[indexPos + 4] = ((255f * vertexColors[j + 1]).toInt() and 0xff shl 8 or (0xff and (255f * vertexColors[j + 0]).toInt())).toShort()
                indexData[indexPos + 5] = ((255f * vertexColors[j + 3]).toInt() and 0xff shl 8 or (0xff and (255f * vertexColors[j + 2]).toInt())).toShort()
                indexPos += HALF_FLOATS_PER_SPRITE
            }

            lastTexture = tex
            lastGroupId = groupId
            lastStateKey = sizeMode
            lastClipRect = bounds
            premultipliedAlpha = isPremultipliedAlpha

            batchQuadCount++
            quadCount++
        } else {
            // Diagnostic values are stored with the error reporter before throwing; a sprite
            // without a parent throws while its parent name is read.
            ErrorReporter.put("vIndex", indexPos)
            ErrorReporter.put("quadCount", batchQuadCount)
            ErrorReporter.put("sprite.name", sprite.name)
            ErrorReporter.put("sprite", sprite.toString())
            ErrorReporter.put("parent.name", (sprite.parent ?: throw IllegalStateException("Required value was null.")).name)
            ErrorReporter.put("parent", sprite.parent.toString())
            throw IllegalStateException("Too much to render")
        }
    }

    /**
     * Each shader variant is created on first use and cached until dispose.
     */
    private fun getDefaultShader(): ShaderProgram {
        if (defaultShader == null) defaultShader = createShader(false, false)
        return defaultShader!!
    }

    private fun getPmaShader(): ShaderProgram {
        if (pmaShader == null) pmaShader = createShader(true, false)
        return pmaShader!!
    }

    private fun getDiscardShader(): ShaderProgram {
        if (discardShader == null) discardShader = createShader(false, true)
        return discardShader!!
    }

    /**
     * The variant is acquired from the renderer's task queue by file name and defines; the discard
     * variant never gets PMA.
     */
    private fun createShader(pma: Boolean, discard: Boolean): ShaderProgram {
        val defines = LinkedHashSet<String>()
        if (discard) defines.add("WITH_DISCARD")
        if (pma) defines.add("PMA")
        return renderer.taskQueue.acquire(renderer, "shaders/render_batch.glsl", defines)
    }

    /** Drops the pending batch and gives its shaders back to the renderer's shader cache. */
    fun dispose() {
        batchQuadCount = 0
        lastTexture = null
        lastClipRect = null
        for (shader in listOf(defaultShader, discardShader, pmaShader)) renderer.taskQueue.release(shader)
        defaultShader = null
        discardShader = null
        pmaShader = null
    }

    fun markDirty() {
        dirty = true
    }

    /**
     * Draws the pending batch in one indexed call, then clears the texture, the clip and the
     * premultiplied flag. It does nothing when the batch is empty.
     */
    fun flush() {
        if (batchQuadCount == 0) return

        // If the batch's texture is not ready, its quads are dropped undrawn and no draw call is
        // counted.
        lastTexture?.let {
            if (it.isReady()) it.bind(0)
            else {
                batchQuadCount = 0
                lastTexture = null
                lastClipRect = null
                return
            }
        }
        drawCallCount++

        GLES20.glEnable(GLES20.GL_BLEND)
        // Group 0 uses ordinary alpha blending, and any other group id blends additively. Once the
        // renderer is initialized, destination alpha is blended separately with source factor one.
        if (lastGroupId == 0) {
            if (renderer.initialized)
                GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
            else
                GLES20.glBlendFunc(if (premultipliedAlpha) GLES20.GL_ONE else GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        } else GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)

        // Scissors to the last clip with the same bottom-origin conversion as drawBitmapObject; a
        // missing or empty clip draws unclipped.
        val hasBounds = lastClipRect != null && lastClipRect!!.area() > 0
        if (hasBounds) {
            val fullHeight = (-2.0 / renderer.projectionMatrix[5]).roundToInt()
            val x = lastClipRect!!.x.toInt()
            val y = lastClipRect!!.y.toInt()
            val width = lastClipRect!!.width.toInt()
            val height = lastClipRect!!.height.toInt()
            GLES20.glEnable(GLES20.GL_SCISSOR_TEST)
            GLES20.glScissor(x, fullHeight - y - height, width, height)
        }

        // A mask pass takes precedence over the premultiplied flag.
        val shader = if (currentMask != null) getDiscardShader() else if (premultipliedAlpha) getPmaShader() else getDefaultShader()
        shader.bind()
        shader.setMatrix4ByIndex(0, renderer.projectionMatrix, 1)

        // copy the vertex positions as raw float bits into the interleaved short buffer
        var vIndex = batchQuadCount * 4
        var i = 0
        var v = 0
        // The low half of each float's bits goes first: 1.0 (bits 0x3F800000) is stored as 0x0000
        // then 0x3F80. With 2 quads, the 8 vertices are written at shorts 0, 10, …, 70.
        while (i < vIndex * HALF_FLOATS_PER_SPRITE) {
            val offset0 = java.lang.Float.floatToRawIntBits(vertexData[v + 0])
            val offset1 = java.lang.Float.floatToRawIntBits(vertexData[v + 1])
            indexData[i + 0] = offset0.toShort()
            indexData[i + 1] = (offset0 ushr 16).toShort()
            indexData[i + 2] = offset1.toShort()
            indexData[i + 3] = (offset1 ushr 16).toShort()
            i += HALF_FLOATS_PER_SPRITE
            v += 2
        }

        // Six indices per quad, as laid out by createIndexArray.
        vertexBuffer.drawIndexed(indexData, null, 4, batchQuadCount * 6, batchQuadCount * FLOATS_PER_SPRITE)

        if (hasBounds) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
        }

        batchQuadCount = 0
        lastTexture = null
        lastClipRect = null
        premultipliedAlpha = false
    }

    /**
     * Clears to the stage background, draws the visible top-level children, flushes the rest of
     * the batch and only then calls renderer.onStart().
     */
    fun render() {
        val stage = renderer.stage ?: throw IllegalStateException("Required value was null.")
        quadCount = 0

        GLES20.glClearColor(
            stage.backgroundRgb[0],
            stage.backgroundRgb[1],
            stage.backgroundRgb[2],
            1f
        )
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)

        lastDrawCallCount = drawCallCount
        drawCallCount = 0

        val children = stage.children
        val n = children.size
        for (i in 0 until n) {
            val child = children[i]

            if (child.isWorldVisible) {
                renderDisplayObject(child)
            }
        }

        flush()
        renderer.onStart()
        lastQuadCount = quadCount
        quadCount = 0
    }

    /**
     * ColorRectangle and TextureSprite are batched, and other GlDisplayObjects draw themselves.
     * Separately, a Renderable gets drawCustom, and otherwise a container has its children drawn,
     * so one object can draw both itself and its children.
     */
    fun renderDisplayObject(dob: DisplayObject) {
        val mask = dob.mask
        // The stencil is cleared and color writes are limited to alpha. Every mask fragment that
        // survives the discard shader then increments the stencil, because the test is ALWAYS with
        // INCR on pass.
        if (mask != null) {
            flush()
            GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT)
            GLES20.glColorMask(false, false, false, true)
            GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_INCR)
            GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0, 0)
            GLES20.glEnable(GLES20.GL_STENCIL_TEST)

            getDiscardShader().bind()
            currentMask = mask
            renderDisplayObject(mask)
            flush()
            currentMask = null

            GLES20.glColorMask(true, true, true, true)
            // From here on, only pixels whose stencil is above 0, that is, covered by the mask at
            // least once, pass for dob and its children.
            GLES20.glStencilFunc(GLES20.GL_LESS, 0, 0xFFFFFFFF.toInt())

            // GL errors from the mask setup are logged with severe, not thrown.
            val error = GLES20.glGetError()
            if (error != GLES20.GL_NO_ERROR) severe("Error: 0x${Integer.toHexString(error)}")
        }

        if (dob is ColorRectangle) {
            batchQuad(dob) // pure quads
        } else if (dob is TextureSprite) {
            batchSprite(dob) // Sprite path - textured quads
        } else if (dob is GlDisplayObject) {
            drawBitmapObject(dob) // Complex objects
        }

        if (dob is Renderable) drawCustom(dob) // Custom path - arbitrary rendering
        else if (dob is DisplayObjectContainer) drawContainer(dob) // Container traversal


        // The stencil test is turned off only after dob's batch is flushed, so its queued quads
        // are still clipped.
        if (mask != null) {
            flush()
            GLES20.glDisable(GLES20.GL_STENCIL_TEST)
        }

        if (mask != null) {
            currentMask = null
            flush()
        }
    }
    companion object {
        /**
         * MAX_SPRITES is the most quads per batch; FLOATS_PER_SPRITE counts shorts per quad in
         * indexData (4 vertices × 10) and HALF_FLOATS_PER_SPRITE counts shorts per vertex.
         */
        private const val MAX_SPRITES = 2048
        private const val FLOATS_PER_SPRITE = 40
        private const val HALF_FLOATS_PER_SPRITE = 10
        /**
         * Equals GL's GL_ONE blend factor.
         */
        private const val GL_ONE = 1
    }
}

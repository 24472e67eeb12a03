/*
 * Draws a texture region as a display object, with per-vertex color multipliers and offsets and
 * horizontal flipping through a negative scaleX. Unless scaleByTexture is set, the texture's own
 * scale is folded into scale, both at construction and in the scale setter, and flipScale is
 * applied to scaleX again after every scale change. setSize and the width and height setters write
 * four corner points into bounds. Once bounds exist, the size getters read them instead of the
 * region's frame. updateColorTransform merges this sprite's color transform with its parent's and
 * copies the result to all four vertices.
 */
package rs.lib.mp.pixi

import app.color.ColorVectors
import kotlin.math.abs
import kotlin.math.max

open class TextureSprite(
    textureRegion: TextureRegion?,
    private val scaleByTexture: Boolean = false
) : DisplayObjectContainer(), Sizable {
    internal var textureRegion: TextureRegion? = textureRegion
    private var flipped: Boolean = false
    private var flipScale: Float = 1f
    /**
     * Holds four vertices times four values. Multipliers start at 1 and offsets at 0, so colors
     * are unchanged until setVertexColor writes them.
     */
    private val vertexColors: FloatArray = FloatArray(16) { 1f }
    private val colorOffsets: FloatArray = FloatArray(16) { 0f }
    @JvmField
    var frameIndex: Int = 0
    /** Sprites of one group are batched together. */
    @JvmField
    var groupId = -1
    private var sizeMode: Int = 1
    /**
     * Holds x,y for corners 0 to 3 (eight floats), or null until a size is set.
     */
    private var bounds: FloatArray? = null
    private var keepAspect: Boolean = false

    init {
        this.isRenderable = true
        // flipScale is still 1 here, so scaleX keeps its sign.
        if (textureRegion != null && !scaleByTexture) {
            super.scale = textureRegion.texture.scale
            super.scaleX = super.scaleX * this.flipScale
        }
    }

    override fun setSize(width: Float, height: Float) {
        // For example, setSize(100f, 50f) gives bounds [0,0, 100,0, 100,50, 0,50]. With scale
        // reset to 1, width then reads 100 and height 50.
        setBoundsPoint(0, 0f, 0f)
        setBoundsPoint(1, width, 0f)
        setBoundsPoint(2, width, height)
        setBoundsPoint(3, 0f, height)
        super.scale = 1f
    }

    override fun doAdded() {
        if (this@TextureSprite.textureRegion != null) {
            var texture = this@TextureSprite.getTextureRegion().texture
            // Adding a sprite whose texture is not registered with its manager throws, and the
            // message lists every registered texture's name and hash.
            if (!texture.manager.containsTexture(texture)) {
                val textures = texture.manager.textures
                var text = ""
                val count = textures.size
                for (i in 0 until count) {
                    val texture2 = textures[i]
                    text = (text + "texture, name="
                            + texture2.name + ", hash=" + texture2.hashCode() + "\n")
                }
                val msg = ("texture is not registered, texture.name="
                        + texture.name + ", disposed=" + texture.isDisposed + ", baseTexture=" + texture.hashCode())
                throw RuntimeException(msg + "\ntextures...\n" + text)
            }
        }
        super.doAdded()
    }


    override var height: Float
        get() {
        val points = this.bounds
        if (points != null) {
            return this@TextureSprite.scale * max(0.0f, points[5] - points[3])
        }
        val region = this@TextureSprite.textureRegion
        if (region != null) {
            val frame = region.frame
            if (frame != null) {
                // Without bounds, height is the frame height divided by the texture resolution.
                // For example, a frame 64 high at resolution 2 with scaleY 1 gives 32.
                return abs(this.scaleY * frame.height / this.getBaseWidth())
            }
        }
        return 0.0f
    }
        set(height) {
        // This keeps the current width in unscaled units. For example, width 100 at scale 2 puts x
        // at 50 for corners 1 and 2.
        val widthScale: Float = this@TextureSprite.width / this@TextureSprite.scale
        this@TextureSprite.setBoundsPoint(0, 0.0f, 0.0f)
        this@TextureSprite.setBoundsPoint(1, widthScale, 0.0f)
        this@TextureSprite.setBoundsPoint(2, widthScale, height)
        this@TextureSprite.setBoundsPoint(3, 0.0f, height)
        this@TextureSprite.scaleY = 1.0f
    }

    override var width: Float
        get() {
        val points = this@TextureSprite.bounds
        if (points != null) {
            return this@TextureSprite.scale * max(0.0f, points[2] - points[0])
        }
        val region = this@TextureSprite.textureRegion
        if (region != null) {
            val frame = region.frame
            if (frame != null) {
                return abs(this@TextureSprite.scale * frame.width / this.getBaseWidth())
            }
        }
        return 0.0f
    }
        set(width) {
        var heightScale: Float = 1.0f
        if (this@TextureSprite.keepAspect) {
            if (width != 0.0f) {
                heightScale = width / width
            }
        }
        // The current height is read before any bounds change. Corner 0 is left alone because a
        // fresh bounds array is all zeros, which places it at (0,0).
        val height: Float = (this@TextureSprite.height / this.scaleY) * heightScale
        this@TextureSprite.setBoundsPoint(1, width, 0.0f)
        this@TextureSprite.setBoundsPoint(2, width, height)
        this@TextureSprite.setBoundsPoint(3, 0.0f, height)
        this@TextureSprite.scaleX = 1.0f
    }

    fun getColorOffsets(): FloatArray {
        return this.colorOffsets
    }


    override fun hitTest(stageX: Float, stageY: Float): Boolean {
        // Without a hitRect, a hit must lie strictly inside 0 to width and 0 to height, so points
        // on an edge count as misses.
        if (this@TextureSprite.hitRect != null) {
            return super.hitTest(stageX, stageY)
        }
        val boundsWidth = this@TextureSprite.width
        val boundsHeight = this@TextureSprite.height
        return (stageX > 0.0f && stageX < boundsWidth + 0.0f) && stageY > 0.0f && stageY < boundsHeight + 0.0f
    }

    fun getSizeMode(): Int {
        // 1 means the size mode is taken from the texture
        if (this.sizeMode == 1) {
            if (this.textureRegion == null) {
                return 1
            }
            return getTextureRegion().texture.sizeMode
        }
        return this.sizeMode
    }

    fun getVertexColors(): FloatArray {
        return this.vertexColors
    }


    fun getTextureRegion(): TextureRegion {
        // Callers that reach this without a region (getBaseWidth, setFlipped) get an
        // IllegalStateException.
        if (this.textureRegion == null) {
            throw IllegalStateException("Required value was null.")
        }
        return this.textureRegion as TextureRegion
    }

    fun getBaseWidth(): Float {
        return this.getTextureRegion().texture.resolution
    }

    fun getBounds(): FloatArray? {
        return this.bounds
    }

    fun hasLoadedTexture(): Boolean {
        if ((this.textureRegion != null) && getTextureRegion().texture.isLoaded) {
            return true
        } else {
            return false
        }
    }

    fun setSizeMode(value: Int) {
        this.sizeMode = value
    }

    fun setTextureRegion(value: TextureRegion) {
        applyTextureRegion(value)
    }

    fun applyTextureRegion(region: TextureRegion?) {
        // This only stores the region. Scale and bounds stay as they are.
        if (this.textureRegion == region) {
            return
        }
        this.textureRegion = region
    }

    fun setVertexColor(vertex: Int, colorTransform: FloatArray) {
        // Entries 0-3 of colorTransform are the multipliers and 4-7 the offsets. For example,
        // vertex 2 writes vertexColors[8..11] and colorOffsets[8..11]. After three increments,
        // index is the base plus 3.
        var index = vertex * 4
        this.vertexColors[index] = colorTransform[0]
        this.vertexColors[(++index)] = colorTransform[1]
        this.vertexColors[(++index)] = colorTransform[2]
        this.vertexColors[(++index)] = colorTransform[3]
        this.colorOffsets[(index - 3)] = colorTransform[4]
        this.colorOffsets[(index - 2)] = colorTransform[5]
        this.colorOffsets[(index - 1)] = colorTransform[6]
        this.colorOffsets[(index)] = colorTransform[7]
    }

    fun setBoundsPoint(index: Int, x: Float, y: Float) {
        var arr = this.bounds

        // The array is allocated lazily and zero-filled. Indices outside 0 to 3 run past its eight
        // floats.
        if (arr == null) {
            arr = FloatArray(8)
            this.bounds = arr
        }
        val offset = (index * 2)

        arr[(1 + offset)] = y
        arr[offset] = x
    }

    override var scale: Float
        get() = super.scale
        set(value) {
        if (!this@TextureSprite.scaleByTexture && this@TextureSprite.textureRegion != null) {
            // For example, value 2 with a texture scale of 0.5 stores 1. scaleX is then multiplied
            // by flipScale so a flipped sprite stays mirrored.
            super.scale = value * this@TextureSprite.getTextureRegion().texture.scale
        } else {
            super.scale = value
        }
        this@TextureSprite.scaleX = this@TextureSprite.scaleX * this@TextureSprite.flipScale
    }


    fun setFlipped(value: Boolean) {
        if (this.flipped == value) {
            return
        }
        val texRegion: TextureRegion = getTextureRegion()
        this.flipScale = if (value) -1.0f else 1.0f
        this@TextureSprite.scaleX = java.lang.Math.abs(this@TextureSprite.scaleX) * this.flipScale
        // The pivot moves to the frame width in texture units, for example 64 / 2 = 32, while
        // scaleX goes negative.
        this@TextureSprite.pivotX = if (value) {
            texRegion.frame!!.width / this@TextureSprite.getBaseWidth()
        } else {
            0f
        }
        this.flipped = value
    }

    override fun updateColorTransform() {
        val parentContainer = parent
        val parentColorTransform = if (parentContainer != null) parentContainer.getCompositeColorTransform() else null
        var colorTransform: FloatArray?
        if (parentColorTransform == null) {
            colorTransform = this.getColorTransform()
            this.setCompositeColorTransform(null)
        } else if (this.getColorTransform() == null) {
            colorTransform = parentColorTransform
            this.setCompositeColorTransform(null)
        } else {
            if (this.getCompositeColorTransform() == null) {
                this.setCompositeColorTransform(ColorVectors.createVector())
            }
            colorTransform = ColorVectors.multiply(
                this.getColorTransform()!!, parentColorTransform, this.getCompositeColorTransform()!!
            )
        }
        this.isColorTransformInvalid = false
        // The invalid flag is cleared even when there is no transform, and the vertex colors keep
        // whatever was last written.
        if (colorTransform == null) {
            return
        }
        setVertexColor(0, colorTransform)
        setVertexColor(1, colorTransform)
        setVertexColor(2, colorTransform)
        setVertexColor(3, colorTransform)
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    companion object {
    }
}

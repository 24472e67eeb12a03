/*
 * Draws a resizable panel from nine sprites cut from one NineSlice: the four corners keep their
 * texture size scaled by pieceScale, while the edge strips and the center stretch to fill width
 * and height. layout places every piece from the current size and the scaled slice grid. Each
 * corner can be hidden, or replaced by a sprite using the center texture, and layout then uses the
 * replacement instead of the default corner.
 */
package app.track

import app.graphics.slice.NineSlice
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.SizableContainer
import rs.lib.mp.pixi.TextureSprite

class NineSliceBox(textures: NineSlice, factor: Float = 1f) : SizableContainer() {
    companion object {
        enum class Anchor {
            TOP_LEFT,
            TOP_RIGHT,
            BOTTOM_LEFT,
            BOTTOM_RIGHT
        }
    }

    private var pieceScale = 1f;
    private val topLeft: TextureSprite
    private val topMiddle: TextureSprite
    private val topRight: TextureSprite
    private val middleLeft: TextureSprite
    private val middleCenter: TextureSprite
    private val middleRight: TextureSprite
    private val bottomLeft: TextureSprite
    private val bottomMiddle: TextureSprite
    private val bottomRight: TextureSprite
    /**
     * Holds a replacement sprite per corner, or null; layout falls back to the default corner
     * sprite when an entry is missing or null.
     */
    private val pieces = LinkedHashMap<Anchor, TextureSprite?>()
    /**
     * Holds the whole slice frame's width times pieceScale, not one corner's; together with
     * sliceRect it yields the border sizes.
     */
    private val cornerWidth: Float
    private val cornerHeight: Float
    private val sliceRect: Rectangle

    /**
     * Only corners have anchors, so only the four corner sprites can be hidden or replaced.
     */
    private fun getPiece(anchor: Anchor): TextureSprite {
        return when (anchor) {
            Anchor.TOP_LEFT -> topLeft
            Anchor.TOP_RIGHT -> topRight
            Anchor.BOTTOM_LEFT -> bottomLeft
            Anchor.BOTTOM_RIGHT -> bottomRight
        }
    }

    override fun layout() {
        if (width <= 0f || height <= 0f) return
        val rect = sliceRect
        // The texture scale of the top-left piece divides the stretched strip lengths.
        val gap = topLeft.textureRegion!!.texture.scale
        // Worked numbers: a 30 by 30 frame with grid 10,10,10,10 at pieceScale 1 and a 100 wide
        // box gives bottomWidth 10, the right border. centerWidth is 100 minus 20, which is 80,
        // and with a texture scale of 1 topMiddle is also 80 wide.
        val centerWidth = width - (cornerWidth - rect.width)
        val centerHeight = height - (cornerHeight - rect.height)
        val rectHeight = rect.height
        val bottomWidth = Math.max(0f, cornerWidth - (rect.x + rect.width))
        val rightWidth = Math.max(0f, cornerHeight - (rect.y + rect.height))

        var corner = pieces[Anchor.TOP_LEFT]
        if (corner == null) corner = topLeft
        // The top-left corner is only rescaled; its position is never set here.
        corner.scaleX = pieceScale * 1f
        corner.scaleY = pieceScale * 1f

        topMiddle.x = corner.x + corner.width
        topMiddle.width = Math.max(0f, (width - (rect.x + bottomWidth)) / gap)
        topMiddle.scaleX = 1f * pieceScale
        topMiddle.scaleY = pieceScale * 1f

        corner = pieces[Anchor.TOP_RIGHT]
        if (corner == null) corner = topRight
        corner.x = topMiddle.x + topMiddle.width
        corner.scaleX = pieceScale * 1f
        corner.scaleY = pieceScale * 1f

        middleLeft.y =rect.y
        middleLeft.height = (height - (rect.y + rightWidth)) / gap
        middleLeft.scaleX = pieceScale * 1f
        middleLeft.scaleY = pieceScale * 1f

        middleCenter.x = middleLeft.x + middleLeft.width
        middleCenter.y = rect.y
        middleCenter.setSize(centerWidth, centerHeight)

        middleRight.x = middleCenter.x + middleCenter.width
        middleRight.y = rect.y
        middleRight.height = (height - (rect.y + rightWidth)) / gap
        middleRight.scaleX = pieceScale * 1f
        middleRight.scaleY = pieceScale * 1f

        // Top edge of the bottom row: the height less the bottom border, so 90 for a 100 high box
        // with the numbers above.
        val bottom = height - (cornerHeight - (rect.y + rect.height))

        corner = pieces[Anchor.BOTTOM_LEFT]
        if (corner == null) corner = bottomLeft
        corner.x = 0f
        corner.y = bottom
        corner.scaleX = pieceScale * 1f
        corner.scaleY = pieceScale * 1f

        bottomMiddle.y = bottom
        bottomMiddle.x = rect.x
        bottomMiddle.width = Math.max(0f, (width - (rect.x + bottomWidth)) / gap)
        bottomMiddle.scaleX = pieceScale * 1f
        bottomMiddle.scaleY = pieceScale * 1f

        corner = pieces[Anchor.BOTTOM_RIGHT]
        if (corner == null) corner = bottomRight
        corner.x = bottomMiddle.x + bottomMiddle.width
        corner.y = bottom
        corner.scaleX = pieceScale * 1f
        corner.scaleY = pieceScale * 1f
    }

    fun setPieceVisible(anchor: Anchor, value: Boolean) {
        val piece = getPiece(anchor)
        val visible = piece.parent != null
        // A piece counts as shown while it has a parent, so repeated calls do nothing.
        if (visible == value) return
        if (value) {
            addChild(piece)
        } else {
            removeChild(piece)
        }
    }

    fun setCustomPiece(anchor: Anchor, value: Boolean) {
        // The default corner's frame is read first, to size a replacement; checkNotNull throws if
        // that corner has no texture region.
        val frame = checkNotNull(getPiece(anchor).textureRegion).frame
        // The default corner's visibility follows value on every call, even when the replacement
        // state already matches and the method returns early.
        setPieceVisible(anchor, !value)
        val piece = pieces[anchor]
        val visible = piece != null
        if (visible == value) return
        if (value) {
            // A replacement uses middleCenter's texture region and is sized to the corner's frame;
            // layout then positions it.
            val t = TextureSprite(middleCenter.textureRegion!!)
            pieces[anchor] = t
            t.setSize(frame.width, frame.height)
            addChild(t)
        } else {
            removeChild(checkNotNull(piece))
            pieces[anchor] = null
        }
        layout()
    }

    init {
        pieceScale = factor * textures.topLeft.texture.scale
        topLeft = TextureSprite(textures.topLeft)
        topMiddle = TextureSprite(textures.topCenter)
        topRight = TextureSprite(textures.topRight)
        middleLeft = TextureSprite(textures.middleLeft)
        middleCenter = TextureSprite(textures.middleCenter)
        middleCenter.name = "middleCenter"
        middleRight = TextureSprite(textures.middleRight)
        bottomLeft = TextureSprite(textures.bottomLeft)
        bottomMiddle = TextureSprite(textures.bottomCenter)
        bottomRight = TextureSprite(textures.bottomRight)
        val frame = textures.texture.frame
        cornerWidth = frame.width * pieceScale
        cornerHeight = frame.height * pieceScale


        addChild(topLeft)
        addChild(topMiddle)
        addChild(topRight)
        addChild(middleLeft)
        addChild(middleCenter)
        addChild(middleRight)
        addChild(bottomLeft)
        addChild(bottomMiddle)
        addChild(bottomRight)
        val grid = textures.normalizedGrid
        sliceRect = Rectangle(
            grid.x * pieceScale,
            grid.y * pieceScale,
            grid.width * pieceScale,
            grid.height * pieceScale
        )
    }
}

/*
 * Draws a strip from three sprites of one ThreePartSlice, laid along the axis named by direction.
 * The caps keep their length along that axis and stretch across it, while the middle section fills
 * the rest. The constructor places pieces in frame units and sizes the box to the frame times
 * factor. Any direction other than the two handled strings leaves the pieces unplaced.
 */
package app.track

import app.graphics.slice.ThreePartSlice
import rs.lib.mp.pixi.SizableContainer
import rs.lib.mp.pixi.TextureSprite

class ThreeSliceBox(private val textures: ThreePartSlice, factor: Float = 1f) : SizableContainer() {
    private var endOffset = 0f
    private var pieceScale = 1f;
    private val startCap: TextureSprite
    private val endCap: TextureSprite
    private val middleSection: TextureSprite;


    override fun layout() {
        if (width <= 0f || height <= 0f) return
        val frame = textures.texture.frame
        if (textures.direction == "horizontal") {
            val v1 = textures.startSize * pieceScale
            // centerSize, scaled, is the length kept for the end cap.
            val cs = textures.centerSize * pieceScale
            // This is the cross-axis stretch: box height over scaled frame height, applied to both
            // caps' scaleY. Example: a 60 by 20 frame, startSize and centerSize 10, pieceScale 1
            // and a 200 by 40 box give 2, a middle section at x 10 that is 180 wide, and the end
            // cap at x 190.
            val scaleX = height / (frame.height * pieceScale)
            val rW = 1f * pieceScale;
            val rH = scaleX * pieceScale

            startCap.scaleX = rW
            startCap.scaleY = rH
            middleSection.x = v1
            middleSection.width = width - v1 - cs
            middleSection.height = height
            endCap.x = width - cs
            endCap.scaleX = 1f * pieceScale
            endCap.scaleY = scaleX * pieceScale
        } else if (textures.direction == "vertical") {
            val v1 = textures.startSize * pieceScale
            val cs = textures.centerSize * pieceScale
            val scaleX = width / (frame.width * pieceScale)
            val rW = scaleX * pieceScale
            val rH = 1f * pieceScale
            startCap.scaleX = rW
            startCap.scaleY = rH
            middleSection.width = width
            middleSection.height = height - v1 - cs
            endCap.y = height - cs
            endCap.scaleX = scaleX * pieceScale
            endCap.scaleY = 1f * pieceScale
        }
    }

    init {
        pieceScale = textures.start.texture.scale * factor
        startCap = TextureSprite(textures.start)

        endCap = TextureSprite(textures.end)
        middleSection = TextureSprite(textures.center)
        addChild(startCap)
        addChild(endCap)
        addChild(middleSection)
        val startCapSize = textures.startSize
        val centerSize = textures.centerSize
        val frame = textures.texture.frame
        if (textures.direction == "horizontal") {
            // endCap lands at frame length minus centerSize, the end of the unstretched strip.
            endOffset = frame.width - startCapSize - centerSize
            endCap.x = endOffset + startCapSize
            middleSection.x = startCapSize
        } else if (textures.direction == "vertical") {
            endOffset = frame.height - startCapSize - centerSize
            endCap.y = endOffset + startCapSize
            middleSection.y = startCapSize
        }
        setSize(frame.width * factor, frame.height * factor)
    }
}

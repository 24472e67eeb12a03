/*
 * Cuts a texture region into a three-by-three grid of sub-regions on the same base texture, so
 * corners, edges and centre can be handled separately. The grid rectangle arrives in pixels and is
 * divided by the texture resolution first. Its x and y give the left column width and top row
 * height, its width and height give the centre sizes, and the right and bottom sizes are whatever
 * remains of the frame. All nine regions are built once in init.
 */
package app.graphics.slice

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.TextureRegion

class NineSlice(subTexture: TextureRegion, private val grid: Rectangle) {

    val texture: TextureRegion
    val normalizedGrid: Rectangle

    val topLeft: TextureRegion
    val topCenter: TextureRegion
    val topRight: TextureRegion
    val middleLeft: TextureRegion
    val middleCenter: TextureRegion
    val middleRight: TextureRegion
    val bottomLeft: TextureRegion
    val bottomCenter: TextureRegion
    val bottomRight: TextureRegion

    init {
        this.texture = subTexture
        // Copied into a new Rectangle, so dividing by the resolution below leaves the caller's
        // grid untouched.
        this.normalizedGrid = Rectangle(grid.x, grid.y, grid.width, grid.height)
        val dec = subTexture.texture.resolution
        normalizedGrid.x = normalizedGrid.x / dec
        normalizedGrid.y = normalizedGrid.y / dec
        normalizedGrid.width = normalizedGrid.width / dec
        normalizedGrid.height = normalizedGrid.height / dec

        val frame = subTexture.frame
        val baseTexture = subTexture.texture

        val x = frame.x
        val y = frame.y
        val width = frame.width
        val height = frame.height

        val innerX = normalizedGrid.x
        val innerY = normalizedGrid.y
        val innerWidth = normalizedGrid.width
        val innerHeight = normalizedGrid.height

        // Remaining size past the centre: a 30-wide frame with innerX 10 and innerWidth 10 at
        // resolution 1 gives 10. The grid must fit inside the frame or this goes negative.
        val outerWidth = width - (innerX + innerWidth)
        val outerHeight = height - (innerY + innerHeight)

        topLeft = TextureRegion(baseTexture, Rectangle(x, y, innerX, innerY))
        topCenter = TextureRegion(baseTexture, Rectangle(x + innerX, y, innerWidth, innerY))
        topRight = TextureRegion(baseTexture, Rectangle(x + innerX + innerWidth, y, outerWidth, innerY))

        middleLeft = TextureRegion(baseTexture, Rectangle(x, y + innerY, innerX, innerHeight))
        middleCenter = TextureRegion(baseTexture, Rectangle(x + innerX, y + innerY, innerWidth, innerHeight))
        middleRight = TextureRegion(baseTexture, Rectangle(x + innerX + innerWidth, y + innerY, outerWidth, innerHeight))

        bottomLeft = TextureRegion(baseTexture, Rectangle(x, y + innerY + innerHeight, innerX, outerHeight))
        bottomCenter = TextureRegion(baseTexture, Rectangle(x + innerX, y + innerY + innerHeight, innerWidth, outerHeight))
        bottomRight = TextureRegion(baseTexture, Rectangle(x + innerX + innerWidth, y + innerY + innerHeight, outerWidth, outerHeight))
    }
}

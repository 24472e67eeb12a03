package ui.palette

import rs.lib.mp.pixi.ColorRectangle

/**
 * The lit windows of a [LightsSprite], as the city scenes lay them out: rectangles in the sprite's
 * space, each with its colour. [count] counts the lights (a light is one colour, given to the one or
 * more rectangles added with it); [build] puts the rectangles laid out so far into the sprite.
 */
class SpriteSheet(private val sprite: LightsSprite, capacity: Int) {
    var name: String? = null
    var count = 0
    private val pending = ArrayList<ColorRectangle>(capacity)

    fun addLight(color: Int, x: Float, y: Float, width: Float, height: Float) {
        val rect = ColorRectangle()
        rect.x = x
        rect.y = y
        rect.setSize(width, height)
        rect.color = color
        pending.add(rect)
    }

    fun build() {
        pending.forEach { sprite.addChild(it) }
        pending.clear()
    }
}

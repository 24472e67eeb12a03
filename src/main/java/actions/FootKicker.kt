package actions

import app.geometry.Vec2
import rs.lib.mp.pixi.TextureSprite

/**
 * The player's shoe in [FootballGame]: the game moves it after the finger (moveTo places the
 * shoe's kicking point, which the sprite's pivot marks, kickOffset below the top of the shoe) and
 * switches it off while the game is over.
 */
class FootKicker(val game: FootballGame, val sprite: TextureSprite) {
    var kickOffset = 0f
    var enabled = true

    /** The kicking point in the game's coordinates; its y is 0 at the top of the game. */
    val position = Vec2()

    /** The finger steers the shoe only while it is enabled. */
    val touchable: Boolean
        get() = enabled

    fun moveTo(x: Float, y: Float) {
        position.values[0] = x
        position.values[1] = y
        sprite.x = x
        sprite.y = y
    }
}

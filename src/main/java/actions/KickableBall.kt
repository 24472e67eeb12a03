package actions

import rs.lib.mp.pixi.TextureSprite

/**
 * The ball of [FootballGame]: dropped at its start point, it takes the wind of the game's level.
 * How the ball flies, meets the foot, scores a goal (FootballGame.onGoalScored) or is missed
 * (FootballGame.onBallMissed), and what releasing it does, is shown nowhere in the code, so the
 * ball stays where it was dropped (README).
 */
class KickableBall(val game: FootballGame, val sprite: TextureSprite) {
    var halfWidth = 0f
    var halfHeight = 0f
    var wind = 0f

    fun setStartX(x: Float) {
        sprite.x = x
    }

    fun setStartY(y: Float) {
        sprite.y = y
    }

    /** Advances the ball by dt ms: its flight is shown nowhere, so it keeps its place. */
    fun update(dt: Long) {
    }

    /** Lets the ball go from the foot: shown nowhere, so nothing changes. */
    fun release() {
    }

    /** The ball holds nothing but its sprite, which the game removes. */
    fun dispose() {
    }
}

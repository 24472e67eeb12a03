package app.controller

import app.dpi.LandscapeStage
import rs.lib.mp.pixi.TextureSprite
import timer.FrameTimer

/**
 * The highlight over the egg of [EggHuntBadge]: the badge switches it on ([isActive]) after 30
 * seconds without a found egg, as a nudge, and off again when the count changes. Its art and how
 * [ticker] would animate it are shown nowhere in the code, so its sprite shows the UI atlas's
 * placeholder "egg-highlight" and does not move (README).
 */
class EggHighlight(private val ticker: FrameTimer) {
    private val sprite = TextureSprite(LandscapeStage.getInstance().requireRoot.getRegion("egg-highlight"))

    /** Whether the highlight is on: its sprite is visible only then. */
    var isActive = false
        set(value) {
            field = value
            sprite.isVisible = value
        }

    fun getSprite(): TextureSprite = sprite
}

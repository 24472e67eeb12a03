package app.controller

import app.dpi.LandscapeStage
import rs.lib.mp.pixi.TextureSprite
import timer.FrameTimer

/**
 * The highlight over the egg of [EggHuntBadge]: the badge switches it on ([isActive]) after 30
 * seconds without a found egg, as a nudge, and off again when the count changes. Its art and how
 * [ticker] would animate it are shown nowhere in the code, so its sprite is a placeholder, the UI
 * atlas's small circle (a sprite without a texture stops the renderer once it shows; README).
 */
class EggHighlight(private val ticker: FrameTimer) {
    private val sprite = TextureSprite(LandscapeStage.getInstance().requireRoot.getRegion("small-circle"))

    /** Whether the highlight is on: its sprite is visible only then. */
    var isActive = false
        set(value) {
            field = value
            sprite.isVisible = value
        }

    fun getSprite(): TextureSprite = sprite
}

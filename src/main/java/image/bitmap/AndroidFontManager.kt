package image.bitmap

import app.actor.FontCache
import app.actor.FontManager
import app.actor.FontStyle
import rs.lib.mp.pixi.Stage2

/**
 * The font manager of a GL stage: its glyphs are drawn by Android's text paint and uploaded into the
 * stage's font texture before a frame. Nothing makes one yet (README).
 */
class AndroidFontManager(val renderer: Stage2) : FontManager() {
    override fun createFontCache(fontManager: FontManager, style: FontStyle): FontCache =
        object : FontCache(fontManager, style) {}
}

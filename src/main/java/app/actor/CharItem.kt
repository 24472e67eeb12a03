package app.actor

import rs.lib.mp.pixi.TextureRegion

/**
 * One rasterized glyph of a font cache (GlyphRasterizer makes it): its char, its region in the
 * font texture, its offset from the pen position and its advance. [update] lets its resources go
 * when the cache drops or disposes its glyphs.
 */
abstract class CharItem {
    @JvmField
    var text: String? = null

    @JvmField
    var texture: TextureRegion? = null

    @JvmField
    var x = 0

    @JvmField
    var y = 0

    @JvmField
    var advanceX = 0f

    abstract fun dispose()

    fun update() = dispose()
}

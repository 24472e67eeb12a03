package app.actor

abstract class FontCache(
  private val fontManager: FontManager,
  private val style: FontStyle,
) {
  val renderer: GlyphRasterizer = GlyphRasterizer(fontManager, style)
  private val glyphCache: HashMap<Int, CharItem> = HashMap()

  /**
   * Unlike clearCache, this calls update on every item but keeps the entries in the map.
   */
  open fun disposeGlyphs() {
    for (item in glyphCache.entries) {
        item.value.update()
    }
  }

  val ascent: Int
    get() = renderer.getAscent()

  val descent: Int
    get() = renderer.getDescent()

  /**
   * Android ascent is negative, so this is the full height. For example, ascent -20 and descent 5
   * give 25.
   */
  val lineHeight: Int
    get() = descent - ascent

  fun clearCache() {
    for (item in glyphCache.entries) {
        item.value.update()
    }
    glyphCache.clear()
  }

  /**
   * Returns the CharItem cached for the given char.
   * On first use the char is rasterized and the result is cached.
   */
  fun getGlyph(char: Char): CharItem {
    // Glyphs are keyed by char code. A miss rasterizes the char and so takes space in the shared
    // texture.
    var glyph = glyphCache.get(char.code)
    if (glyph == null) {
        glyph = renderer.rasterize(char)
        glyphCache.put(char.code, glyph)
    }
    return glyph
  }
}

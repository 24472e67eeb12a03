/*
 * Packs glyph bitmaps for every font style into one shared atlas texture, and hands out one
 * FontCache per FontStyle. Glyph rasterizers call allocateSlot to get space, row by row, below the
 * atlas's reserved area. setTextureSource must be called first, since baseTexture fails without a
 * source. When the atlas texture reloads, the packing cursor resets, every cache is emptied so
 * that glyphs are rasterized again, and changeEvent fires.
 */
package app.actor

import app.geometry.Vec2
import rs.core.event.EventDispatcher2
import rs.core.log
import rs.lib.mp.pixi.Size
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.UiAtlas
import kotlin.math.max
import rs.core.event.SignalListener

abstract class FontManager {
  companion object {
    private fun onTextureReload(manager: FontManager) {
        log("FontManager.onTextureReload()")
        manager.cursorX = 0
        manager.cursorY = manager.textureSize
        manager.rowHeight = 0
        for (glyphProvider in manager.styleCache.values) {
            glyphProvider.clearCache()
        }
        manager.changeEvent.dispatch()
    }
  }

  /**
   * Kept as a single instance so that setTextureSource can remove the same listener it added.
   */
  private val reloadCallback = SignalListener { onTextureReload(this) }
  val changeEvent = EventDispatcher2()
  /**
   * FontStyle does not override equals, so each style instance gets its own cache, even when two
   * styles have the same name and size.
   */
  private var styleCache = HashMap<FontStyle, FontCache>()
  private var textureSource: UiAtlas? = null
  private var textureSize = 0
  private var cursorX = 0
  private var cursorY = 0
  private var rowHeight = 0

  fun clearAll() {
    for (entry in styleCache.values) {
        entry.disposeGlyphs()
        entry.clearCache()
    }
    setTextureSource(null)
  }

  fun getFontCache(style: FontStyle): FontCache {
    var glyphProvider: FontCache? = styleCache.get(style)
    if (glyphProvider == null) {
        glyphProvider = createFontCache(this, style)
        styleCache.put(style, glyphProvider)
    }
    return glyphProvider
  }

  abstract fun createFontCache(fontManager: FontManager, style: FontStyle): FontCache

  val baseTexture: Texture
    get() = checkNotNull(textureSource).getTexture()

  /**
   * Packs in rows with a 1-pixel gap after each glyph and after each row. Example: with an atlas
   * width of 256, a cursorX of 250 and a glyph width of 10, the test gives 261 ≥ 256. The slot
   * then wraps to x 0 and moves down by the row's tallest glyph plus 1.
   */
  fun allocateSlot(size: Size): Vec2 {
    if (cursorX + size.width + 1 >= baseTexture.width
    ) {
        cursorX = 0
        cursorY += rowHeight + 1
        rowHeight = 0
    }
    val glName = baseTexture.glName
    // The height bound is only checked once the texture has a GL name.
    if (glName != -1
      && cursorY + size.height + 1 >= baseTexture.height
    ) {
        throw IllegalStateException("Font char subtexture reserved out of bounds")
    }
    val slot = Vec2(
        cursorX.toFloat(),
        cursorY.toFloat()
    )
    cursorX += size.width.toInt() + 1
    rowHeight = max(size.height.toInt(), rowHeight)
    return slot
  }

  fun setTextureSource(textureSource: UiAtlas?) {
    // Passing the current source does nothing. Passing null only detaches the listener and leaves
    // the cursor state as it is.
    if (this.textureSource != textureSource) {
        this.textureSource?.getTexture()?.onReload?.remove(reloadCallback)
        this.textureSource = textureSource
        if (textureSource != null) {
            textureSize = textureSource.getReservedSize()
            cursorX = 0
            cursorY = textureSize
            rowHeight = 0
            textureSource.getTexture().onReload
                .add(reloadCallback)
        }
    }
  }
}

/*
 * Draws single characters into bitmaps with Android text drawing, reserves a slot for each one in
 * the FontManager atlas, and queues the GPU upload for the renderer's next frame. rasterize
 * measures the character, sizes and clears a bitmap, and draws the glyph inside a border.
 * createGlyphTexture then reserves atlas space and returns a TextureRegion inset by the padding.
 * The bitmap stays on its BitmapHolder until the queued drawGlyphBitmap uploads and recycles it.
 */
package app.actor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.opengl.GLES20
import android.opengl.GLUtils
import android.text.TextPaint
import app.display.DisplayScale
import app.gl.GlTypes
import app.DebugFlags
import image.bitmap.AndroidFontManager
import image.bitmap.BitmapHolder
import kotlin.math.ceil
import kotlin.math.roundToInt
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Size
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureRegion
import rs.lib.mp.pixi.TextureScale

/**
 * A helper class to generate character images.
 *
 */
class GlyphRasterizer(
  private val fontManager: FontManager,
  private val style: FontStyle,
) {
  companion object {
    /**
     * Runs on the renderer before a frame, so by then the texture may be disposed or the bitmap
     * already consumed; both cases return without drawing. After the upload the bitmap is recycled
     * and cleared, so calling again has no effect.
     */
    private fun drawGlyphBitmap(
      baseTexture: Texture,
      charItem: BitmapHolder,
      x: Int,
      y: Int,
      renderer1: GlyphRasterizer,
    ) {
        if (DebugFlags.enabled) {
            GlTypes.checkGlError("before texSubImage2D()")
        }
        if (baseTexture.isDisposed) return
        if (baseTexture.glName == -1) {
            error("Attempt to draw to a texture not existing in Open GL, char=\"${charItem.text}\"")
        }
        val bitmap: Bitmap? = charItem.bitmap
        if (bitmap == null) {
            return
        }

        baseTexture.bind(0)
        GLUtils.texSubImage2D(3553, 0, x, y, bitmap, 6408, GlTypes.textureType())
        if (DebugFlags.enabled) {
            GlTypes.checkGlError("glTexSubImage2D, x=" + x + ", y=" + y + ", bitmap.width=" + bitmap.width + ", bitmap.height=" + bitmap.height + ", baseTexture.width=" + baseTexture.width + ", baseTexture.height=" + baseTexture.height)
            val error = GLES20.glGetError()
            // In debug builds, a pending GL error throws unless errorLogged is set.
            if (error != 0 && !renderer1.errorLogged) {
                throw IllegalStateException("glTexSubImage2D, GLES20 error=" + error)
            }
        }
        bitmap.recycle()
        charItem.bitmap = null
    }
  }

  private var errorLogged = false
  val textPaint: TextPaint
  private val backgroundPaint: Paint
  val canvas: Canvas
  private val bounds: Rect
  /**
   * One-element buffers that every rasterize call reuses, so no arrays are allocated per
   * character.
   */
  private val charBuffer: CharArray
  private val widthBuffer: FloatArray
  /**
   * Pixels kept around each glyph's slot. createGlyphTexture insets the frame by this amount on
   * every side.
   */
  private val padding: Int

  init {
    padding = 1
    textPaint = TextPaint()
    textPaint.setTypeface(
        Typeface.create(
            style.fontName,
            Typeface.NORMAL
        )
    )
    textPaint.setAntiAlias(true)
    textPaint.setColor(-0x1)
    textPaint.setTextSize(style.size.toFloat())
    backgroundPaint = Paint()
    backgroundPaint.setColor(0)
    backgroundPaint.setStyle(Paint.Style.FILL)
    canvas = Canvas()
    bounds = Rect()
    charBuffer = CharArray(1)
    widthBuffer = FloatArray(1)
  }

  fun getPaint(): Paint {
    return backgroundPaint
  }

  fun getAscent(): Int {
    return textPaint.getFontMetricsInt().ascent
  }

  fun getDescent(): Int {
    return textPaint.getFontMetricsInt().descent
  }

  private fun uploadGlyph(baseTexture: Texture, x: Int, y: Int, charItem: BitmapHolder) {
    // Requires the manager to be an AndroidFontManager, and requires the atlas texture to be
    // registered with its texture manager.
    val renderer = (fontManager as AndroidFontManager).renderer
    if (!renderer.textureManager.textures.contains(baseTexture)) {
        error("TextureManager.texSubImage2D(), texture is missing in textures, name=" + baseTexture.name)
    }
    // The upload is deferred to the render thread. The slot is already reserved, so the region's
    // coordinates are fixed before the pixels arrive.
    renderer.postBeforeFrame { drawGlyphBitmap(baseTexture, charItem, x, y, this) }
  }

  fun rasterize(c: Char): CharItem {
    charBuffer[0] = c
    textPaint.getTextWidths(charBuffer, 0, 1, widthBuffer)
    textPaint.getTextBounds(charBuffer, 0, 1, bounds)
    val letterX = bounds.left
    val letterY = bounds.top
    val letterW = bounds.width()
    val letterH = bounds.height()
    var advance = widthBuffer[0]
    // A zero advance becomes 1, so a blank glyph still gets a 1x1 bitmap.
    if (advance == 0f) {
        advance = 1f
    }
    // Whitespace, or a character with an empty ink box, gets a square bitmap sized by the advance
    // and no drawn text. Its x and y are left unset.
    val blank =
      Character.isWhitespace(c.code) || letterW == 0 || letterH == 0
    val borderWidth =
      (TextureScale.fromDpi(DisplayScale.instance.dpi) + 2).toInt()
    val bitmapW: Int
    val bitmapH: Int
    if (blank) {
        bitmapW = ceil(advance.toDouble()).toFloat().roundToInt()
        bitmapH = ceil(advance.toDouble()).toFloat().roundToInt()
    } else {
        // Example: bounds with left 1, top -12 and size 8x12, with a borderWidth of 3, give a
        // 14x18 bitmap. The text is drawn at (2, 15), so the ink starts 3 pixels in. item.x and
        // item.y become -3 and -16, which is the offset from the pen position to the bitmap
        // corner, less the padding.
        bitmapW = letterW + 2 * borderWidth
        bitmapH = letterH + 2 * borderWidth
        if (letterW <= 0 || letterH <= 0) {
            throw RuntimeException(
                "letterW=" + letterW + ", letterH=" + letterH + ", text=" +
                        String(charBuffer) +
                        " bitmap width and height must be > 0"
            )
        }
    }
    val item = BitmapHolder(Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888))
    item.advanceX = advance
    if (!blank) {
        item.x = letterX - borderWidth - padding
        item.y = letterY - borderWidth - padding
    }
    val canvas: Canvas = canvas
    canvas.setBitmap(item.bitmap)
    // Clears the reused canvas area with the fill paint before drawing.
    canvas.drawRect(0f, 0f, bitmapW.toFloat(), bitmapH.toFloat(), this.backgroundPaint)
    if (!blank) {
        val x = (borderWidth - letterX).toFloat()
        val y = (borderWidth - letterY).toFloat()
        canvas.drawText(
            charBuffer,
            0,
            1,
            x,
            y,
            textPaint
        )
    }
    item.text = charBuffer.concatToString()
    item.texture = createGlyphTexture(item)
    return item
  }

  /**
   * Example: a 14x18 bitmap placed at slot (10, 40) with a padding of 1 gives the frame (11, 41,
   * 12, 16).
   */
  fun createGlyphTexture(charItem: CharItem): TextureRegion {
    val bitmapItem = charItem as BitmapHolder
    val bitmap: Bitmap? = bitmapItem.bitmap
    checkNotNull(bitmap) { "Required value was null." }
    val textureSize = Size(bitmap.width, bitmap.height)
    val reservedPosition = fontManager.allocateSlot(textureSize)
    val baseTexture = fontManager.baseTexture
    uploadGlyph(
        baseTexture,
        reservedPosition.components.get(0).toInt(),
        reservedPosition.components.get(1).toInt(),
        bitmapItem
    )
    baseTexture.invalidate()
    val frame: Rectangle = Rectangle(
        reservedPosition.components.get(
            0
        ) + this.padding,
        reservedPosition.components.get(1) + this.padding, bitmap.width
            .toFloat() - 2 * this.padding,
        bitmap.height
            .toFloat() - 2 * this.padding
    )
    return TextureRegion(fontManager.baseTexture, frame)
  }
}

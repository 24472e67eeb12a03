/*
 * Converts between packed 0xRRGGBB ints and HslColor. rgbToHsl takes lightness as the midpoint of
 * the largest and smallest channels, and hue from whichever channel is largest. hslToRgb rebuilds
 * the channels from chroma and a 60-degree sector, then rounds and clamps them to bytes.
 */
package app.color

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Converts 0xRRGGBB colours to hue, saturation and lightness and back.
 */
object HslConverter {
    /** Writes the colour's HSL into [out] and returns it. */
    @JvmStatic
    fun rgbToHsl(rgb: Int, out: HslColor): HslColor {
        val r = (rgb shr 16 and 0xFF) / 255f
        val g = (rgb shr 8 and 0xFF) / 255f
        val b = (rgb and 0xFF) / 255f
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val delta = max - min
        val lightness = (max + min) / 2f
        var hue = 0f
        var saturation = 0f
        // Grey (delta 0) keeps hue and saturation at 0 and skips the divisions.
        if (delta != 0f) {
            saturation = delta / (1f - abs(2f * lightness - 1f))
            hue = when (max) {
                r -> 60f * (((g - b) / delta) % 6f)
                g -> 60f * ((b - r) / delta + 2f)
                else -> 60f * ((r - g) / delta + 4f)
            }
            // Hues from the red branch go negative when blue exceeds green: 0xFF00FF gives -60,
            // which is stored as 300.
            if (hue < 0f) hue += 360f
        }
        out.hue = hue
        out.saturation = saturation
        out.lightness = lightness
        return out
    }

    @JvmStatic
    fun hslToRgb(hsl: HslColor): Int {
        val c = (1f - abs(2f * hsl.lightness - 1f)) * hsl.saturation
        // Wraps any hue into sectors 0 until 6, so -60 becomes sector 5.
        val h = (hsl.hue % 360f + 360f) % 360f / 60f
        val x = c * (1f - abs(h % 2f - 1f))
        val m = hsl.lightness - c / 2f
        val (r, g, b) = when (h.toInt()) {
            0 -> Triple(c, x, 0f)
            1 -> Triple(x, c, 0f)
            2 -> Triple(0f, c, x)
            3 -> Triple(0f, x, c)
            4 -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        // Adds back m, then clamps any rounding drift into a byte.
        fun channel(v: Float) = ((v + m) * 255f).roundToInt().coerceIn(0, 255)
        return (channel(r) shl 16) or (channel(g) shl 8) or channel(b)
    }
}

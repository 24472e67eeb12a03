package app.color

import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Arithmetic on 0xRRGGBB colours.
 */
object ColorUtil {
    private fun channel(color: Int, shift: Int) = color shr shift and 0xFF

    private fun rgb(r: Float, g: Float, b: Float): Int {
        fun c(v: Float) = v.roundToInt().coerceIn(0, 255)
        return (c(r) shl 16) or (c(g) shl 8) or c(b)
    }

    /** The colour [fraction] of the way from [from] to [to]. */
    @JvmStatic
    fun interpolate(from: Int, to: Int, fraction: Float): Int {
        fun mix(shift: Int) = channel(from, shift) + (channel(to, shift) - channel(from, shift)) * fraction
        return rgb(mix(16), mix(8), mix(0))
    }

    /** Channel by channel product, as a light of colour [b] falling on [a]. */
    @JvmStatic
    fun multiply(a: Int, b: Int): Int {
        fun m(shift: Int) = channel(a, shift) * channel(b, shift) / 255f
        return rgb(m(16), m(8), m(0))
    }

    /** The colour with an alpha byte, [alpha] 0 to 1; opaque by default. */
    @JvmStatic
    @JvmOverloads
    fun withAlpha(color: Int, alpha: Float = 1f): Int = ((alpha * 255).roundToInt().coerceIn(0, 255) shl 24) or (color and 0xFFFFFF)

    /** Lightness from 0 (black) to 1 (white), weighing the channels as the eye does. */
    @JvmStatic
    fun luminance(color: Int): Float = (0.299f * channel(color, 16) + 0.587f * channel(color, 8) + 0.114f * channel(color, 0)) / 255f

    /** Above 0 moves the colour towards white by that share, below 0 towards black. */
    @JvmStatic
    fun adjustBrightness(color: Int, amount: Float): Int {
        fun a(shift: Int): Float {
            val c = channel(color, shift).toFloat()
            return if (amount >= 0) c + (255 - c) * amount else c * (1 + amount)
        }
        return rgb(a(16), a(8), a(0))
    }

    /** A factor that swings between 1 and 1 - [depth] once every [period] seconds. */
    @JvmStatic
    fun waveFactor(seconds: Float, period: Float, depth: Float): Float =
        1f - depth * (0.5f + 0.5f * sin(2 * PI * seconds / period).toFloat())
}

package app.color

import app.geometry.Mat2

/**
 * Colour transforms as the renderer takes them: 8 floats, the red, green, blue and alpha
 * multipliers, then the red, green, blue and alpha offsets (0 to 1). A colour c drawn through
 * the transform comes out as c * multiplier + offset.
 */
object ColorVectors {
    private fun r(color: Int) = (color shr 16 and 0xFF) / 255f
    private fun g(color: Int) = (color shr 8 and 0xFF) / 255f
    private fun b(color: Int) = (color and 0xFF) / 255f

    /** The transform that leaves colours as they are, with the given alpha multiplier. */
    @JvmStatic
    @JvmOverloads
    fun createVector(alpha: Float = 1f): FloatArray = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)

    @JvmStatic
    fun copy(from: FloatArray, to: FloatArray) {
        System.arraycopy(from, 0, to, 0, 8)
    }

    @JvmStatic
    fun copyTransform(from: FloatArray): FloatArray = from.copyOf()

    /** [a] followed by [b], written into [out] (which may be either of them) and returned. */
    @JvmStatic
    @JvmOverloads
    fun multiply(a: FloatArray, b: FloatArray, out: FloatArray = a): FloatArray {
        for (i in 0..3) {
            val m = a[i] * b[i]
            val o = a[i + 4] * b[i] + b[i + 4]
            out[i] = m
            out[i + 4] = o
        }
        return out
    }

    /** A new transform: [t] with its multipliers and offsets scaled by the rgba of [color]. */
    @JvmStatic
    fun multiplyByColor(t: FloatArray, color: Mat2): FloatArray {
        val out = t.copyOf()
        for (i in 0..3) {
            out[i] *= color.components[i]
            out[i + 4] *= color.components[i]
        }
        return out
    }

    /** Tints by multiplying with [color], [amount] of the way from no tint. */
    @JvmStatic
    @JvmOverloads
    fun setBackColor(t: FloatArray, color: Int, amount: Float = 1f) {
        t[0] = 1f + (r(color) - 1f) * amount
        t[1] = 1f + (g(color) - 1f) * amount
        t[2] = 1f + (b(color) - 1f) * amount
    }

    /** Covers with the flat [color], [amount] of the way. */
    @JvmStatic
    @JvmOverloads
    fun setFrontColor(t: FloatArray, color: Int, amount: Float = 1f) {
        t[0] *= 1f - amount
        t[1] *= 1f - amount
        t[2] *= 1f - amount
        t[4] = r(color) * amount
        t[5] = g(color) * amount
        t[6] = b(color) * amount
    }

    /** Multiplies by [color] alone, with no offsets. */
    @JvmStatic
    fun setTint(t: FloatArray, color: Int) {
        t[0] = r(color)
        t[1] = g(color)
        t[2] = b(color)
        // A plain rgb vector (the photo's air colour) has no offsets.
        if (t.size < 7) return
        t[4] = 0f
        t[5] = 0f
        t[6] = 0f
    }

    /** Tints with the colour [fraction] of the way from [from] to [to]. */
    @JvmStatic
    fun mix(t: FloatArray, from: Int, to: Int, fraction: Float) {
        setTint(t, ColorUtil.interpolate(from, to, fraction))
    }

    @JvmStatic
    fun setAlpha(t: FloatArray, alpha: Float) {
        t[3] = alpha
    }

    /** Scales the colour multipliers and offsets, and the alpha ones with [withAlpha], into [out]. */
    @JvmStatic
    fun scale(t: FloatArray, factor: Float, withAlpha: Boolean, out: FloatArray): FloatArray {
        for (i in 0..3) {
            if (i == 3 && !withAlpha) {
                out[3] = t[3]
                out[7] = t[7]
                continue
            }
            out[i] = t[i] * factor
            out[i + 4] = t[i + 4] * factor
        }
        return out
    }

    /** Lights with the colour of [argb]; its alpha byte is left out. */
    @JvmStatic
    fun applyLight(t: FloatArray, argb: Int) {
        setTint(t, argb and 0xFFFFFF)
    }
}

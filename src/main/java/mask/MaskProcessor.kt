package mask

import android.content.Context
import android.graphics.Bitmap
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Softens the edge of a sky mask for the sky eraser's preview: the mask is scaled down by the blur scale, its alpha
 * box-blurred by the radius (in full-size pixels, scaled the same way) and scaled back up. It keeps nothing between
 * calls, so [release] has nothing to free.
 */
class MaskProcessor(@Suppress("UNUSED_PARAMETER") context: Context?) {
    fun blur(mask: Bitmap, radius: Float, scale: Float): Bitmap? {
        if (mask.isRecycled) return null
        val s = if (scale.isNaN() || scale <= 0f || scale > 1f) 1f else scale
        val small = Bitmap.createScaledBitmap(mask, max(1, (mask.width * s).roundToInt()), max(1, (mask.height * s).roundToInt()), true)
        val r = if (radius.isNaN()) 0 else (radius * s).roundToInt()
        val blurred = if (r > 0) blurAlpha(small, r) else small
        val result = Bitmap.createScaledBitmap(blurred, mask.width, mask.height, true)
        if (small !== mask && small !== result) small.recycle()
        if (blurred !== small && blurred !== result) blurred.recycle()
        return result
    }

    fun release() {}

    private fun blurAlpha(src: Bitmap, r: Int): Bitmap {
        val w = src.width
        val h = src.height
        val px = IntArray(w * h)
        src.getPixels(px, 0, w, 0, 0, w, h)
        val a = IntArray(w * h) { px[it] ushr 24 }
        val tmp = IntArray(w * h)
        // horizontal, then vertical box pass over the alpha
        for (y in 0 until h) boxPass(a, tmp, y * w, 1, w, r)
        for (x in 0 until w) boxPass(tmp, a, x, w, h, r)
        for (i in px.indices) px[i] = (a[i] shl 24) or (px[i] and 0xffffff)
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun boxPass(src: IntArray, dst: IntArray, start: Int, step: Int, n: Int, r: Int) {
        var sum = 0
        for (i in -r..r) sum += src[start + i.coerceIn(0, n - 1) * step]
        val size = 2 * r + 1
        for (i in 0 until n) {
            dst[start + i * step] = sum / size
            sum += src[start + (i + r + 1).coerceAtMost(n - 1) * step] - src[start + (i - r).coerceAtLeast(0) * step]
        }
    }
}

package app.textsize

import android.content.Context
import android.graphics.Paint
import kotlin.math.ceil

/** Measures how wide a text is, in pixels, at the font size [size] (pixels). */
class TextSizer(context: Context) {
    @JvmField
    var size = 0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun measure(text: String?): Int {
        paint.textSize = size.toFloat()
        return ceil(paint.measureText(text ?: "")).toInt()
    }
}

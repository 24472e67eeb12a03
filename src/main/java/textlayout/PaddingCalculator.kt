package textlayout

import android.content.Context
import app.textsize.TextSizer
import widgetlayout.PaddingParams

/**
 * Fits a widget text: its font size is the height limit, made smaller in the same ratio when the
 * text measured at that size is wider than the width (a width of 0 sets no limit); the padding
 * goes above and below it. Imported as clocklayout.ClockTextLayouter too.
 */
class PaddingCalculator(context: Context) {
    private val sizer = TextSizer(context)

    fun compute(width: Int, heightLimit: Int, text: String?, padding: Int): PaddingParams {
        sizer.size = heightLimit
        val measured = sizer.measure(text)
        val textSize = if (width > 0 && measured > width) heightLimit * width / measured else heightLimit
        return PaddingParams(textSize = textSize, paddingTop = padding, paddingBottom = padding)
    }
}

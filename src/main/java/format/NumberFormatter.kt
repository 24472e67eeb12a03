package format

import java.text.DecimalFormat

/** Numbers as the app shows them: at most two decimals, no trailing zeros. */
object NumberFormatter {
    @JvmStatic
    fun format(value: Float): String = if (value.isNaN()) "NaN" else DecimalFormat("0.##").format(value.toDouble())
}

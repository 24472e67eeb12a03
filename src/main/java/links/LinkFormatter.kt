package links

import android.text.SpannableString
import android.text.Spanned
import android.text.style.URLSpan

object LinkFormatter {
    /**
     * The link as its own text, spanned with a URLSpan to it.
     */
    @JvmStatic
    fun format(link: String): CharSequence {
        val text = SpannableString(link)
        text.setSpan(URLSpan(link), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return text
    }
}

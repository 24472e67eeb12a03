package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import yo.app.R

/** A waiting row: a spinning progress bar (R.id.progress_bar) and its text (R.id.progress_text), both laid out in its layout. */
class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    /** Whether a tap may dismiss it; nothing here dismisses it, so the flag is kept only. */
    var isCancelable = true

    var text: CharSequence?
        get() = findViewById<TextView>(R.id.progress_text).text
        set(value) {
            findViewById<TextView>(R.id.progress_text).text = value
        }
}

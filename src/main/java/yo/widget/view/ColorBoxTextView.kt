package yo.widget.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.TextView
import app.ui.intent.DimensionUtils

/** A label with a small box of a chosen colour at its start (the widget theme's colour pickers). */
class ColorBoxTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : TextView(context, attrs, defStyleAttr) {
    private val box = GradientDrawable().apply {
        val size = DimensionUtils.dpToPx(context, 24)
        setSize(size, size)
        // A grey outline keeps a box of the page's own colour visible.
        setStroke(DimensionUtils.dpToPx(context, 1), Color.GRAY)
    }

    init {
        compoundDrawablePadding = DimensionUtils.dpToPx(context, 8)
        setCompoundDrawablesRelativeWithIntrinsicBounds(box, null, null, null)
    }

    fun setBoxColor(color: Int) {
        box.setColor(color)
        invalidate()
    }
}

/*
 * Shows a weather type as an icon with an optional label, inside a selector view inflated from a
 * layout. Focus changes are copied to the selector's selected state. setHighLighted sets its
 * activated state and switches the text and icon between white bold styling and the defaults
 * captured at construction.
 */
package yo.weather.ui.mp.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.android.ext.setVisibleOrGone
import app.res.ResourceIds
import app.res.ViewIds

class WeatherTypeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var iconResId: Int = 0
        set(value) {
            iconView.setImageResource(value)
            field = value
        }

    var text: CharSequence = ""
        set(value) {
            textView.text = value
            field = value
        }

    /**
     * Holds the label colour from the inflated layout, restored whenever the highlight is removed.
     */
    private var defaultTextColor = 0

    init {
        // The layout must be inflated first, because every child view getter below looks up its
        // view by id.
        inflate(context, ResourceIds.weatherTypeView, this)
        setOnFocusChangeListener(this::onSelectorFocusChanged)
        defaultTextColor = textView.currentTextColor
        // The label starts hidden, and setting text does not change its visibility.
        textView.setVisibleOrGone(false)
    }

    /**
     * Child views are looked up by id on each access rather than cached.
     */
    @get:SuppressLint("WrongViewCast")
    private val selector: View get() = findViewById(ViewIds.selector)

    private val iconView: ImageView
        get() = findViewById(ViewIds.icon)

    @get:SuppressLint("WrongViewCast")
    private val textView: TextView
        get() = findViewById(ViewIds.text)

    private fun onSelectorFocusChanged(surface: View, hasFocus: Boolean) {
        selector.isSelected = hasFocus
    }

    fun setHighLighted(value: kotlin.Boolean) {
        selector.isActivated = value
        applyHighlight(value)
    }

    /**
     * A highlighted item gets white bold text and a white icon tint, and clearing it restores the
     * captured colour, the normal typeface and no tint.
     */
    private fun applyHighlight(value: kotlin.Boolean) {
        if (value) {
            textView.setTextColor(0xffffffff.toInt())
            textView.typeface = Typeface.DEFAULT_BOLD
            iconView.setColorFilter(0xffffffff.toInt())
            return
        }
        textView.setTextColor(defaultTextColor)
        textView.typeface = Typeface.DEFAULT
        iconView.setColorFilter(0)
    }
}

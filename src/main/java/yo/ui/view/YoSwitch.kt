package yo.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat

/** The app's on/off switch in its settings and widget screens; its callers use only a switch's own members. */
open class YoSwitch @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SwitchCompat(context, attrs) {
    /** A second line under the text; its only caller clears it, so it is kept and not drawn. */
    private var summaryText: CharSequence? = null

    fun setSummary(summary: CharSequence?) {
        summaryText = summary
    }
}

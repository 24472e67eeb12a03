// Stand-in for the small clock widget's text layout (README 'Stand-ins'): it fits no text; the layout's own text sizes and paddings stay.
package widgetlayout

import android.content.Context
import clockwidget2.ClockSmallWidget

/** Lays out the small clock widget's texts for its size (ClockSmallViewController). */
class ClockLayoutConfigurator(context: Context) {
    var width = 0
    var height = 0
    var large = false
    var showButtons = false

    /** Sets none of [widget]'s text paddings, so they keep the layout's values. */
    fun apply(widget: ClockSmallWidget) {
    }
}

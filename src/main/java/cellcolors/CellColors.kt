// Stand-in for the forecast cells' colour picking (README 'Stand-ins'): no rule is shown, so the widget keeps its own colours and size.
package cellcolors

import widgetcolor.WidgetColors.ColorScheme
import widgets.WidgetLocationParams

/** The colours of a widget part beside its forecast cells (the small clock above its forecast). */
object CellColors {
    @JvmStatic
    fun pickCellColorParams(params: WidgetLocationParams, embedded: Boolean): ColorScheme =
        ColorScheme(params.backgroundColor, params.backgroundAlpha, params.width, params.height)
}

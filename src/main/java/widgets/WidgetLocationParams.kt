package widgets

import runtime.AppRuntime
import yo.widget.WidgetInfo
import yo.widget.WidgetSettings

/**
 * How one widget is drawn: the widget settings' theme, colours, font and corners, and the widget's
 * own id, location and controls flag (create). Imported as forecastview/forecastwidget/params/
 * widgetmodel.WidgetLocationParams too.
 */
class WidgetLocationParams {
    @JvmField
    var widgetId = -1

    @JvmField
    var locationId: String? = null

    @JvmField
    var theme = WidgetSettings.ThemeType.THEME_DARK

    @JvmField
    var bold = false

    @JvmField
    var roundCorners = true

    /** 0..1, the background's opacity. */
    @JvmField
    var backgroundAlpha = 0f

    @JvmField
    var backgroundColor = 0

    @JvmField
    var textColor = 0

    /** The widget's refresh and configuration buttons are shown. */
    @JvmField
    var showButtons = true

    /** The icon set of the weather icon. */
    @JvmField
    var statusIconId: String? = null

    // Nothing sets these (README): a widget is never dimmed here and its size comes from its view controller.
    @JvmField
    var dimmed = false

    @JvmField
    var width = 0

    @JvmField
    var height = 0

    companion object {
        @JvmStatic
        fun create(style: WidgetSettings, info: WidgetInfo): WidgetLocationParams {
            val params = WidgetLocationParams()
            params.widgetId = info.widgetId
            params.locationId = info.locationId
            params.showButtons = info.showControls
            params.theme = style.theme
            params.bold = style.boldFont
            params.roundCorners = style.roundedCorners
            params.backgroundAlpha = style.getBackgroundAlpha()
            params.backgroundColor = style.backgroundColor
            params.textColor = style.textColor
            params.statusIconId = style.resolveIconSet(AppRuntime.instance.context)
            return params
        }
    }
}

package widgets

import yo.widget.WidgetSettings

/** What a small inspector widget is drawn with (SmallWidgetBuilder.display): colours, background, icon set and click request code. */
class DisplayParams {
    @JvmField
    var themeType = WidgetSettings.ThemeType.THEME_DARK

    @JvmField
    var backgroundColor = 0

    /** 0..1, the background's opacity. */
    @JvmField
    var alpha = 0f

    /** Only the top corners are rounded (the widget joins a view below it). */
    @JvmField
    var roundedTop = false

    @JvmField
    var textColor = 0

    @JvmField
    var iconName: String? = null

    @JvmField
    var requestCode = 0
}

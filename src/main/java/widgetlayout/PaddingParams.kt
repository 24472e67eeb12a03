package widgetlayout

/** A widget text view's size and paddings in pixels, as a widget layout fitted them to its text. */
data class PaddingParams(
    @JvmField var textSize: Int = 0,
    @JvmField var paddingLeft: Int = 0,
    @JvmField var paddingTop: Int = 0,
    @JvmField var paddingBottom: Int = 0,
)

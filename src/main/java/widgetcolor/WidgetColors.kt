package widgetcolor

/** Widget colours. */
object WidgetColors {
    /** A widget part's background colour and opacity (0..1) and its size in pixels. */
    class ColorScheme(@JvmField val color: Int, @JvmField val alpha: Float, @JvmField val width: Int, @JvmField val height: Int)
}

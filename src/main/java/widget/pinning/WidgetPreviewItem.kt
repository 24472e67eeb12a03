package widget.pinning

/**
 * One row in the widget chooser. layoutRes is inflated as a live preview, and toString adds the
 * provider class.
 */
class  WidgetPreviewItem(
    /**
     * Resource id of the widget preview image.
     */
    var previewResId: Int,
    /**
     * Display name of the widget.
     */
    var title: String,
    /**
     * Widget provider class.
     */
    var providerClass: Class<*>,

    /**
     * Activity where widget might be customized.
     */
    var activityClass: Class<*>,

    val layoutRes: Int
) {
    override fun toString(): String {
        return "${super.toString()}: p=$providerClass"
    }
}

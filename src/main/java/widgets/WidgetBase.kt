package widgets

import android.content.Context
import android.widget.RemoteViews
import runtime.AppRuntime

/**
 * A widget's views as values (its layout, text and background colours, background drawable) that
 * a subclass turns into a fresh RemoteViews on each read (createRemoteViews, or remoteViews in
 * Kotlin's property form). Imported as appwidget/widgetmodel.WidgetRemoteViews too.
 */
abstract class WidgetBase {
    @JvmField
    val context: Context = AppRuntime.instance.context

    @JvmField
    var layoutId = 0

    @JvmField
    var textColor = 0

    @JvmField
    var backgroundColor = 0

    /** 0..1, the background image's opacity. */
    @JvmField
    var backgroundAlpha = 0f

    @JvmField
    var backgroundRes = 0

    fun setLayout(layoutId: Int) {
        this.layoutId = layoutId
    }

    /** The bare layout; subclasses bind their values. */
    open fun createRemoteViews(): RemoteViews = RemoteViews(context.packageName, layoutId)

    open val remoteViews: RemoteViews
        get() = createRemoteViews()
}

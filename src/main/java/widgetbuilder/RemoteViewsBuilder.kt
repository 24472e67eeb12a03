package widgetbuilder

import android.widget.RemoteViews
import app.widget3.RemoteViewsUtils
import runtime.AppRuntime
import widgets.WidgetBase
import yo.app.R

/**
 * Puts a widget together from its parts (the small clock widget with its forecast below): the
 * layout's clock and forecast containers get the parts' views, its background the given drawable
 * (none under the device theme).
 */
class RemoteViewsBuilder {
    private val context = AppRuntime.instance.context
    private var layoutId = R.layout.clock_small_extended_widget_layout
    private var deviceTheme = false
    private var clockViews: RemoteViews? = null
    private var forecastViews: RemoteViews? = null

    var backgroundResId = 0
    var width = 0
    var height = 0

    fun setDeviceTheme(value: Boolean) {
        deviceTheme = value
    }

    fun setLayout(layoutId: Int) {
        this.layoutId = layoutId
    }

    fun setClockViews(views: WidgetBase?) {
        clockViews = views?.remoteViews
    }

    fun setForecastViews(views: RemoteViews?) {
        forecastViews = views
    }

    fun build(): RemoteViews {
        val rv = RemoteViews(context.packageName, layoutId)
        RemoteViewsUtils.setVisibleOrGone(rv, R.id.widget_background, !deviceTheme && backgroundResId != 0)
        if (!deviceTheme && backgroundResId != 0) rv.setImageViewResource(R.id.widget_background, backgroundResId)
        rv.removeAllViews(R.id.clock_container)
        clockViews?.let { rv.addView(R.id.clock_container, it) }
        if (layoutId != R.layout.clock_small_extended_widget_layout) {
            rv.removeAllViews(R.id.forecast_container)
            forecastViews?.let { rv.addView(R.id.forecast_container, it) }
        }
        return rv
    }
}

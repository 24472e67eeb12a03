package styling

import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import app.moment.ModelChangeSet
import app.weather3.WeatherIconPicker
import app.widget3.RemoteViewsUtils
import widget.WidgetIcons
import yo.app.R
import yo.widget.WidgetSettings

/**
 * Paints a widget's RemoteViews from the widget settings, the way the small widgets do it:
 * background drawable tinted and faded, weather icon of the icon set, button tint and the
 * refresh button dimmed while refreshing. Imported as painter.WidgetPainter too.
 */
object WidgetStyler {
    @JvmStatic
    fun applyBackground(rv: RemoteViews, viewId: Int, style: WidgetSettings, settings: WidgetSettings) {
        applyBackground(rv, viewId, settings.roundedCorners, settings.getBackgroundAlpha(), settings.backgroundColor)
    }

    /** A widget that follows the selected location (not the app's own) gets the follow background (ClockSmallViewController's colours). */
    @JvmStatic
    fun applyBackground(rv: RemoteViews, viewId: Int, settings: WidgetSettings, follow: Boolean) {
        if (follow) applyBackground(rv, viewId, settings.roundedCorners, 0.8f, -15630671) else applyBackground(rv, viewId, settings, settings)
    }

    /** [alpha] 0..1. */
    @JvmStatic
    fun applyBackground(rv: RemoteViews, viewId: Int, roundCorners: Boolean, alpha: Float, color: Int) {
        val backgroundRes = if (roundCorners) R.drawable.small_widget_background else R.drawable.small_widget_square_background
        rv.setInt(viewId, "setBackgroundColor", Color.TRANSPARENT)
        rv.setImageViewResource(viewId, backgroundRes)
        RemoteViewsUtils.setImageAlpha(rv, viewId, (alpha * 255).toInt())
        RemoteViewsUtils.setColorFilter(rv, viewId, 0xff000000.toInt() or color)
    }

    /** The icon shows only for real, unforced weather. */
    @JvmStatic
    fun applyIcon(rv: RemoteViews, viewId: Int, iconSet: String, changeSet: ModelChangeSet) {
        val weather = changeSet.weather
        val show = weather.hasWeather && !weather.isForced
        rv.setViewVisibility(viewId, if (show) View.VISIBLE else View.INVISIBLE)
        if (show) {
            val iconRes = WidgetIcons.defaultIconRes + WeatherIconPicker().pickIconAdjusted(weather, changeSet.hasPendingChanges())
            WidgetIcons.applyIconSet(rv, viewId, iconSet, iconRes)
        }
    }

    /** Under the device theme the layout's own tint stays. */
    @JvmStatic
    fun apply(rv: RemoteViews, style: WidgetSettings, refreshing: Boolean) {
        if (style.theme == WidgetSettings.ThemeType.THEME_DEVICE) return
        RemoteViewsUtils.setColorFilter(rv, R.id.iv_configuration, style.textColor)
        RemoteViewsUtils.setColorFilter(rv, R.id.iv_refresh, style.textColor)
        RemoteViewsUtils.setImageAlpha(rv, R.id.iv_refresh, if (refreshing) 51 else 255)
    }
}

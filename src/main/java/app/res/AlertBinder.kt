/*
 * Fills one weather alert row from a WeatherAlertItem: the title, an icon on a background tinted
 * by severity, the live indicator and the time text. The icon name is looked up in
 * AndroidImages.map. A missing entry is reported through ErrorReporter and replaced by the
 * "alert_outline" image, so the row still gets an icon. Views are found by id on each call, so the
 * given view must contain every ViewIds child used here.
 */
package app.res

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import app.color.ColorUtil
import app.stations.WeatherAlertItem
import report.ErrorReporter
import yo.lib.mp.model.ui.AndroidImages

object AlertBinder {

    fun bindAlert(view: View, alertViewModel: WeatherAlertItem) {
        val alert = alertViewModel.alert
        val titleView = view.findViewById<TextView>(ViewIds.title)
        titleView.text = alert.title
        val iconId = alert.icon
        // A null here means the alert's icon name has no Android drawable, and the run block below
        // supplies the fallback.
        val id = AndroidImages.map[iconId]
        val resId =
            id
                ?: run {
                    ErrorReporter.let {
                        it.warn("iconId", iconId)
                        it.report(IllegalStateException("Android icon not found"))
                    }
                    AndroidImages.get("alert_outline")
                }
        val iconView = view.findViewById<ImageView>(ViewIds.icon)
        iconView.setImageResource(resId)
        val backgroundDrawable = iconView.background.mutate()
        // The background drawable gets its own state before tinting, so other views keep their color.
        DrawableCompat.setTint(backgroundDrawable, ColorUtil.withAlpha(alertViewModel.severityColor))
        iconView.setColorFilter(ColorUtil.withAlpha(0xffffff))
        val liveView = view.findViewById<ImageView>(ViewIds.liveIndicator)
        // GONE rather than INVISIBLE, so a row that is not live leaves no gap.
        liveView.setVisibility(if (alertViewModel.isLive) View.VISIBLE else View.GONE)
        liveView.setColorFilter(ColorUtil.withAlpha(alertViewModel.defaultColor))
        val timeTextView = view.findViewById<TextView>(ViewIds.time)
        // The time view is made visible on every bind, whatever the text is.
        timeTextView.visibility = View.VISIBLE
        timeTextView.text = alertViewModel.timeText
    }
}

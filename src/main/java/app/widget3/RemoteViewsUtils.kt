/*
 * Wraps RemoteViews calls for widget views: colors, alpha, margins, text size and visibility. Most
 * color setters go through setInt, which invokes the named int setter on the view when the widget
 * is applied.
 */
package app.widget3

import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

object RemoteViewsUtils {
    @JvmStatic
    fun setBackgroundColor(rv: RemoteViews, viewId: Int, value: Int) {
        setIntProperty(rv, viewId, "setBackgroundColor", value)
    }

    @JvmStatic
    fun setColorFilter(rv: RemoteViews, viewId: Int, value: Int) {
        setIntProperty(rv, viewId, "setColorFilter", value)
    }

    @JvmStatic
    fun setColorFilterOpaque(rv: RemoteViews, viewId: Int, value: Int) {
        // ORing with -0x1000000 sets the top 8 bits, the alpha byte of an Android ARGB color, so
        // the filter is fully opaque.
        setIntProperty(rv, viewId, "setColorFilter", value or -0x1000000)
    }

    @JvmStatic
    fun setLayoutMargins(remoteViews: RemoteViews, viewId: Int, margin: Float) {
        // Only the left and right margins are set, both to the same value in pixels.
        remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_LEFT, margin, TypedValue.COMPLEX_UNIT_PX)
        remoteViews.setViewLayoutMargin(viewId, RemoteViews.MARGIN_RIGHT, margin, TypedValue.COMPLEX_UNIT_PX)
    }

    @JvmStatic
    fun setImageAlpha(rv: RemoteViews, viewId: Int, value: Int) {
        rv.setInt(viewId, "setImageAlpha", value)
    }

    @JvmStatic
    private fun setIntProperty(rv: RemoteViews, viewId: Int, name: String, value: Int) {
        rv.setInt(viewId, name, value)
    }

    @JvmStatic
    fun setTextSizePx(rv: RemoteViews, viewId: Int, value: Int) {
        rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, value.toFloat())
    }

    @JvmStatic
    fun setTextSizePx(rv: RemoteViews, viewId: Int, value: Float) {
        rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, value)
    }

    @JvmStatic
    fun setTextSizeDip(rv: RemoteViews, viewId: Int, value: Int) {
        rv.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_DIP, value.toFloat())
    }

    @JvmStatic
    fun setVisibleOrGone(remoteViews: RemoteViews, viewId: Int, visible: Boolean) {
        // GONE also frees the view's layout space, while setVisibleOrInvisible's INVISIBLE keeps
        // it.
        remoteViews.setViewVisibility(viewId, if (visible) View.VISIBLE else View.GONE)
    }

    @JvmStatic
    fun setVisibleOrInvisible(remoteViews: RemoteViews, viewId: Int, visible: Boolean) {
        remoteViews.setViewVisibility(viewId, if (visible) View.VISIBLE else View.INVISIBLE)
    }
}

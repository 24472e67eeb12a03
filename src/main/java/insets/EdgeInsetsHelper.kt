package insets

import android.app.Activity
import android.widget.PopupWindow
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Keeps content clear of the system bars when the app draws edge to edge. */
object EdgeInsetsHelper {
    /** Pads [view] by the system bars' insets, on top of its own padding. */
    @JvmStatic
    fun applyInsets(view: View) {
        val left = view.paddingLeft
        val top = view.paddingTop
        val right = view.paddingRight
        val bottom = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom)
            insets
        }
        ViewCompat.requestApplyInsets(view)
    }

    @JvmStatic
    fun getTopInset(activity: Activity): Int {
        val insets = ViewCompat.getRootWindowInsets(activity.window.decorView) ?: return 0
        return insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
    }

    @JvmStatic
    fun applyElevation(popup: PopupWindow, dp: Float) {
        popup.elevation = dp * popup.contentView.resources.displayMetrics.density
    }

    /** The colour behind the system bars for [config] (the wallpaper keeps it, nothing reads it): its rule is shown nowhere, so none (transparent). */
    @JvmStatic
    fun colorFor(config: android.content.res.Configuration): Int = 0
}

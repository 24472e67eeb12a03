package app.gesture

import android.content.res.Resources
import android.view.ViewConfiguration
import app.util.AppContextHolder

/**
 * The landscape's touch gesture measures, taken from the platform's own: a downward move past the
 * touch slop starts a swipe, a release within the long-press timeout is a tap, and a drag across
 * the screen's width scrubs the full time span.
 */
object GestureConfig {
    val swipeThreshold: Float
        get() = ViewConfiguration.get(AppContextHolder.getContext()).scaledTouchSlop.toFloat()

    val detouchDelay: Long
        get() = ViewConfiguration.getLongPressTimeout().toLong()

    val targetTimeScale: Float
        get() = Resources.getSystem().displayMetrics.widthPixels.toFloat()
}

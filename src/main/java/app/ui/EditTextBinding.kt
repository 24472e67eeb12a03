package app.ui

import android.view.View
import rs.core.event.EventDispatcher2

/**
 * Reveals a view: makes it visible and fades it in from transparent, firing [onStart] when the
 * fade begins and [onFinish] when it has ended.
 */
class EditTextBinding(private val view: View) {
    val onStart = EventDispatcher2()
    val onFinish = EventDispatcher2()
    private var duration = -1L

    fun setDuration(ms: Long) {
        duration = ms
    }

    fun start() {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        val animator = view.animate().alpha(1f)
        if (duration >= 0) animator.duration = duration
        animator.withStartAction { onStart.dispatch() }.withEndAction { onFinish.dispatch() }.start()
    }
}

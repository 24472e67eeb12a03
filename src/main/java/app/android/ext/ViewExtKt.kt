/*
 * Small View helpers that resolve drawables and the layout inflater through the view's context,
 * read and set visibility, and run a callback once after the next global layout pass.
 */
package app.android.ext

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import callback.Callback2

fun View.getDrawable(id: Int): Drawable? = ContextCompat.getDrawable(context, id)

fun View.getLayoutInflater(): LayoutInflater =
    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

fun View.doOnLayout(task: Callback2) {
    val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener removes itself before running the task, so the task fires for one
            // layout pass only, even though global layouts repeat.
            viewTreeObserver.removeOnGlobalLayoutListener(this)
            task.invoke()
        }
    }
    viewTreeObserver.addOnGlobalLayoutListener(listener)
}

fun View.setVisibleOrGone(b: Boolean) {
    visibility = if (b) View.VISIBLE else View.GONE
}

fun View.setVisibleOrInvisible(b: Boolean) {
    visibility = if (b) View.VISIBLE else View.INVISIBLE
}

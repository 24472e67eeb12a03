/*
 * Resolves a color resource and applies one SRC_IN filter to both the indeterminate and progress
 * drawables, so either mode shows the same tint.
 */
package app.android.ext

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.widget.ProgressBar
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

fun ProgressBar.tint(@ColorRes colorRes: Int) {
    val color = ContextCompat.getColor(context, colorRes)
    val filter = PorterDuffColorFilter(
            color, PorterDuff.Mode.SRC_IN
    )
    indeterminateDrawable.colorFilter = filter
    progressDrawable.colorFilter = filter
}

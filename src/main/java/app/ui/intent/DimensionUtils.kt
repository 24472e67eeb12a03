/*
 * Converts a whole dp value to pixels with the display density, without rounding.
 */
package app.ui.intent

import android.content.Context
import android.util.TypedValue

fun dpToPx(dp: Int, context: Context): Float {
  return TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
      context.resources.displayMetrics
  )
}

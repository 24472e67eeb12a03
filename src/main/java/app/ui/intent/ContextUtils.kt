/*
 * Context extensions that render drawables into bitmaps, read theme attributes and report night
 * mode.
 */
package app.ui.intent

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.TypedValue

import androidx.annotation.AttrRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

fun Context.drawableToBitmap(@DrawableRes resId: Int): Bitmap? {
  val drawable = ContextCompat.getDrawable(this, resId) ?: return null
  // The bitmap takes the drawable's intrinsic size, so drawables without one (-1) make
  // createBitmap throw.
  val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
  val canvas = Canvas(bitmap)
  drawable.setBounds(0, 0, canvas.width, canvas.height)
  drawable.draw(canvas)

  return bitmap
}

fun Context.getThemeAttrValue(@AttrRes resid: Int) =
  TypedValue().let { theme.resolveAttribute(resid, it, true); it.data }

inline fun Context.supportsFeature() = true

inline val Context.isNightMode: Boolean
  get() = resources.configuration.isNightMode()

fun Context.obtainStyledAttrs(styleId: Int, attrs: IntArray) = theme.readThemeColors(styleId, attrs)

fun Context.getRequiredDrawable(@DrawableRes id: Int) =
  checkNotNull(ContextCompat.getDrawable(this, id))

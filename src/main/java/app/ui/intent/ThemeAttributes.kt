/*
 * Reads colors for the given attributes from a style resource into a ColorScheme: textColor on
 * every API level, and background, primary text and accent only on API 29 and later. The
 * TypedArray is recycled in finally even when reading throws.
 */
package app.ui.intent

import android.R
import android.content.res.Resources
import android.content.res.TypedArray
import android.os.Build
import androidx.annotation.RequiresApi

fun Resources.Theme.readThemeColors(resId: Int, attrs: IntArray): ColorScheme {
    val a = this.obtainStyledAttributes(resId, attrs)
    return try {
        ColorScheme().apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                applyApi29Colors(attrs, a, this)
            }
            // getIndex maps each found entry back to its position in attrs, so attributes missing
            // from the style are skipped and leave the ColorScheme defaults in place.
            for (i in 0..<a.indexCount) {
                val index = a.getIndex(i)
                if (attrs[index] == R.attr.textColor) {
                    this.textColor = a.getColor(index, 0)
                }
            }
        }
    } finally {
        a.recycle()
    }
}

@RequiresApi(Build.VERSION_CODES.Q)
private fun applyApi29Colors(attrs: IntArray, a: TypedArray, colorScheme: ColorScheme) {
    // Throws IllegalStateException if called below API 29.
    check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    for (i in 0..<a.indexCount) {
        val index = a.getIndex(i)
        when (attrs[index]) {
            R.attr.colorBackground -> colorScheme.background = a.getColor(index, 0)
            R.attr.textColorPrimary -> colorScheme.textColorPrimary = a.getColor(index, 0)
            R.attr.colorAccent -> colorScheme.accent = a.getColor(index, 0)
        }
    }
}

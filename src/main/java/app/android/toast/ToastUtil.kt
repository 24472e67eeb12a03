package app.android.toast

import android.widget.Toast

object ToastUtil {
    /** Android's toast length for a message shown long or short. */
    @JvmStatic
    fun toAndroidDuration(isLong: Boolean): Int = if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}

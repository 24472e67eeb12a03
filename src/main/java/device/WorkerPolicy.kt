package device

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/**
 * Whether the system lets the app's background work run: not when the user or the system has
 * restricted the app's background activity (Android 9 and later).
 */
fun isWorkerAllowed(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    return !activityManager.isBackgroundRestricted
}

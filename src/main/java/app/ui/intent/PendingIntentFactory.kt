/*
 * Wraps PendingIntent.getActivity and getBroadcast, adding FLAG_IMMUTABLE to the caller's flags on
 * Android 12 (API 31) and later, where a mutability flag is required, and passing the flags
 * through unchanged below that. getActivityIntent delegates with null options.
 * getBroadcastIntentOrNull repeats getBroadcastIntent but declares a nullable result.
 */
package app.ui.intent

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

object PendingIntentFactory {
    @JvmStatic
    fun getActivityIntent(
        context: Context,
        requestCode: Int,
        intent: Intent,
        flags: Int,
    ): PendingIntent {
        return getActivityIntentWithOptions(
            context = context,
            requestCode = requestCode,
            intent = intent,
            flags = flags,
            options = null
        )
    }

    @JvmStatic
    fun getActivityIntentWithOptions(
        context: Context,
        requestCode: Int,
        intent: Intent,
        flags: Int,
        options: Bundle?,
    ): PendingIntent {
        // For example, FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT or FLAG_IMMUTABLE on API
        // 31, and stays as it is on API 30.
        val immutableFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags or PendingIntent.FLAG_IMMUTABLE
        } else {
            flags
        }
        return PendingIntent.getActivity(context, requestCode, intent, immutableFlags, options)
    }

    @JvmStatic
    fun getBroadcastIntent(
        context: Context,
        requestCode: Int,
        intent: Intent,
        flags: Int,
    ): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags or PendingIntent.FLAG_IMMUTABLE
            } else {
                flags
            }
        )
    }

    @JvmStatic
    fun getBroadcastIntentOrNull(
        context: Context,
        requestCode: Int,
        intent: Intent,
        flags: Int,
    ): PendingIntent? {
        // The nullable return type lets callers see the null that getBroadcast returns, for
        // instance with FLAG_NO_CREATE when no matching intent exists.
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags or PendingIntent.FLAG_IMMUTABLE
            } else {
                flags
            }
        )
    }

}

/*
 * Gives callers one call path on every SDK: from SDK 30 (R) the newer inset APIs are used, and
 * below it the deprecated ones.
 */
package app.android.ext

import android.graphics.Insets
import android.os.Build
import android.view.WindowInsets

/**
 * Android 11 (SDK 30)
 * A drop-in replacement for [WindowInsets.consumeSystemWindowInsets]
 */
fun WindowInsets.consumeSystemWindowInsetsCompat(): WindowInsets =
    when {
        // From R on, this returns the shared CONSUMED constant instead of consuming this instance.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> WindowInsets.CONSUMED
        else -> @Suppress("DEPRECATION") consumeSystemWindowInsets()
    }

/**
 * Android 11 (SDK 30)
 * A drop-in replacement for [WindowInsets.getSystemGestureInsets]
 */
fun WindowInsets.getSystemGestureInsetsCompat(): Insets =
    when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> getInsets(WindowInsets.Type.systemGestures())
        else -> @Suppress("DEPRECATION") systemGestureInsets
    }

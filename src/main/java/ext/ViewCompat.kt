package ext

import android.graphics.Insets
import android.os.Build
import android.view.View
import android.view.WindowInsets
import androidx.annotation.RequiresApi
import callback.Callback2
import app.android.ext.doOnLayout as doOnNextLayout

/** The sky eraser's view helpers in the form its preview screens call them. */
val View.isVisible: Boolean
    get() = visibility == View.VISIBLE

/** Runs [task] once, after the view's next layout. */
fun doOnLayout(view: View, task: Callback2) = view.doOnNextLayout(task)

@RequiresApi(Build.VERSION_CODES.Q)
fun getSystemGestureInsetsCompat(insets: WindowInsets): Insets = insets.systemGestureInsets

@Suppress("DEPRECATION")
fun consumeSystemWindowInsetsCompat(insets: WindowInsets): WindowInsets = insets.consumeSystemWindowInsets()

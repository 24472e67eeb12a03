package splash

import android.view.View

/** Fades the splash that covers a sky eraser screen while its landscape loads. */
object SplashAnimator {
    private const val DURATION_MS = 300L

    fun hide(view: View) {
        view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction {
            view.visibility = View.GONE
            view.alpha = 1f
        }
    }
}

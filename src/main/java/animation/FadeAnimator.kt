package animation

import android.view.View

/** Fades a view out, then hides it (and gives back its full alpha for the next show). */
object FadeAnimator {
    private const val DURATION_MS = 300L

    fun hide(view: View) {
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction {
            view.visibility = View.INVISIBLE
            view.alpha = 1f
        }.start()
    }
}

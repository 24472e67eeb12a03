package daydream

import android.service.dreams.DreamService
import android.view.View
import androidx.core.content.ContextCompat
import app.permission2.ResultHandler
import app.startup.AndroidWindow

/**
 * The window of the daydream (YoDreamService): hosted by the dream service instead of a fragment.
 * It runs in loading state 2 (the branches for it: home location, the alarm sound volume, no egg hunt,
 * no splash ad; the main screen is 1, TV 3) and hudMode 2 (set by the service); a link or share in it
 * ends the daydream (AuthorLandscapeWizard).
 */
class DreamWindow(private val service: DreamService, androidView: View) :
    AndroidWindow(service, androidView, "daydream"), DaydreamWindow {

    init {
        loadingState = 2
    }

    override fun finishDaydream() {
        service.finish()
    }

    /** A dream service can show no permission dialog: the request is answered with the grants as they stand. */
    override fun handlePermissionResult(permissions: Array<String>, handler: ResultHandler) {
        handler.handleResult(IntArray(permissions.size) { ContextCompat.checkSelfPermission(service, permissions[it]) })
    }

    /** No splash ad over a daydream. */
    override fun showSplashAdImpl() {
    }

    /** The trial's display mode opens the store in the app's screens; a daydream opens none. */
    override fun setDisplayMode(displayMode: Int) {
    }
}
